/*
 * Provides a generic base for reading and writing one SQLite table, where subclasses supply the
 * table name and the conversions between a row object D and ContentValues or a Cursor row. The
 * column constants interface C is read by reflection to build the CREATE TABLE statement. Database
 * handles come lazily from the DatabaseHelper singleton and are cached per instance. They are
 * reopened when found closed. Most lookups build "col=?" clauses bound to arguments, while
 * buildWhereClause, deleteWhereIn and queryByIds put values directly into the SQL text. Rows
 * tagged with loginUserId let one user's data be removed at once.
 */
package com.draverex.niaoda.common.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.database.DatabaseHelper;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.database.tool.DbColumn;
import com.draverex.niaoda.common.database.tool.DbDataType;
import com.draverex.niaoda.common.database.tool.DbSchemaUtils;
import com.draverex.niaoda.common.tools.NOProguard;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * D is the row object type. C must appear as a concrete type argument in the subclass's direct
 * superclass declaration, because getTableColumns reads it from getGenericSuperclass; a deeper
 * subclass whose direct superclass is not parameterized would fail that cast.
 */
public abstract class DbTable<D, C extends DbTable.DbColumns> {

    /**
     * Cached connections, possibly null or closed; always go through getWritableDb/getReadableDb,
     * which refresh them.
     */
    protected SQLiteDatabase writableDb, readableDb;

    /**
     * Maps one object to column-name keys; insert, insertList and toContentValues all depend on
     * it.
     */
    protected abstract ContentValues toValues(D data);

    /**
     * Reads the row the cursor already points at; returning null makes the list queries skip that
     * row.
     */
    protected abstract D fromCursor(Cursor cursor);

    protected abstract String getTableName();

    public String getCreateTableSql() {
        StringBuilder builder = new StringBuilder();
        // For a table "t" whose generated schema is S, this yields "CREATE TABLE t (S )".
        builder.append("CREATE TABLE ").append(getTableName()).append(" (").append(getTableColumns()).append(" )");
        return builder.toString();
    }

    public String getDropTableSql() {
        StringBuilder builder = new StringBuilder();
        // IF EXISTS keeps the statement from failing when the table was never created.
        builder.append("DROP TABLE IF EXISTS ").append(getTableName());
        return builder.toString();
    }

    /**
     * 插入数据  {@link android.database.sqlite.SQLiteDatabase#insert}
     */
    public long insert(D data) {
        // A null object returns 0 without touching the database, while SQLiteDatabase.insert
        // itself reports failure as -1 and success as the new row id.
        if (data == null) {
            return 0;
        }
        return getWritableDb().insert(getTableName(), null, toValues(data));
    }

    public boolean insertList(List<? extends D> list) {
        if (list == null || list.isEmpty()) {
            // Nothing to insert counts as success.
            return true;
        }
        SQLiteDatabase db = getWritableDb();
        try {
            // All rows go in one transaction. SQLiteDatabase.insert returns -1 for a failed row
            // instead of throwing, so such a row does not undo the batch. An exception, for
            // instance from toValues, skips setTransactionSuccessful and rolls everything back.
            db.beginTransaction();
            for (D data : list) {
                db.insert(getTableName(), null, toValues(data));
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Logger.info("did not save data into table " + getTableName(), e);
        } finally {
            // Runs on both the success return and the exception path, so the transaction is always
            // closed and commits only if marked successful.
            db.endTransaction();
        }
        return false;
    }

    /**
     * 清理这个表格里面的所有数据
     *
     * @return The number of rows affected
     */
    public int deleteAll() {
        // A null where clause matches every row; the deleted count is returned.
        return getWritableDb().delete(getTableName(), null, null);
    }

    /**
     * 清理当前用户的所有数据
     *
     * @return The number of rows affected.
     */
    public int deleteCurrentUserData() {
        // Matches rows whose loginUserId equals the current session's user id string.
        return deleteByColumn(DbColumns.COLUMN_LOGIN_USER_ID, SessionManager.getInstance().getUserIdString());
    }

    /**
     * 更新数据。 {@link android.database.sqlite.SQLiteDatabase#update}
     *
     * @param values      新的值，key为列名，value为值
     * @param whereColumn the optional additional condition column
     * @param whereValue  the optional additional condition value
     * @return The number of rows affected
     */
    public int updateByColumn(ContentValues values, String whereColumn, String whereValue) {
        // One column becomes "col=?" and whereValue is bound as its only argument.
        String whereClause = buildAndCondition(whereColumn);
        String[] whereArgs = new String[]{whereValue};
        return update(values, whereClause, whereArgs);
    }

    /**
     * 更新数据。
     *
     * @param values      新的值，key为列名，value为值
     * @param whereColumn the optional additional condition columns
     * @param whereValue  the optional additional condition values
     * @return The number of rows affected
     */
    public int update(ContentValues values, String[] whereColumn, String[] whereValue) {
        // Columns and values pair by position: {"a","b"} with {"1","2"} gives "a=? AND b=?" bound
        // to 1 and 2.
        String whereClause = buildAndCondition(whereColumn);
        return update(values, whereClause, whereValue);
    }

    public int update(ContentValues values, String whereClause, String[] whereArgs) {
        return getWritableDb().update(getTableName(), values, whereClause, whereArgs);
    }

    /**
     * 判断数据是否存在
     *
     * @param idColumn 查询的列
     * @param id       查询的列的值
     * @return true, 数据存在
     */
    public boolean exists(String idColumn, String id) {
        boolean exists = false;
        String selection = null;
        // With an empty idColumn no selection is set, so the answer only reflects whether the
        // query returns any row.
        if (!StringUtils.isEmpty(idColumn)) {
            selection = idColumn + "=?";
        }
        String[] selectionArgs = selection == null ? null : new String[]{id};
        Cursor cursor = getReadableDb().query(getTableName(), new String[]{idColumn}, selection, selectionArgs, null,
                null, null);
        if (cursor == null) {
            exists = false;
        } else {
            // moveToFirst is false for an empty result, which is what turns "no rows" into false.
            exists = cursor.moveToFirst();
            cursor.close();
        }
        return exists;
    }

    /**
     * 判断数据是否存在
     *
     * @param columns The list of columns to query. A null value will return all columns from the table specified
     * @param values  查询列对应的值
     * @return true, 数据存在
     */
    public boolean exists(String[] columns, String[] values) {
        boolean exists = false;
        // Null arrays or a length mismatch return false without querying.
        if (columns != null && values != null && columns.length == values.length) {
            String selection = buildAndCondition(columns);
            // The same column array serves as both projection and WHERE columns.
            Cursor cursor = getReadableDb().query(getTableName(), columns, selection, values, null, null, null);
            if (cursor == null) {
                exists = false;
            } else {
                exists = cursor.moveToFirst();
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * 查询单条数据（按列查询）
     *
     * @param columns       字段
     * @param column        字段名称
     * @param value         字段值
     * @param groupBy       group by
     * @param having        having
     * @param orderBy       order by
     * @param limit{第一个参数示跳过查询到的前多少条记录，第二个参数表名返回多少条}
     * @return 查询单条数据
     */
    public D queryFirst(String[] columns, String column, String value, String groupBy, String having,
                        String orderBy, String limit) {
        D pojo = null;
        SQLiteDatabase db = getReadableDb();
        String selection = null;
        // An empty column means no filter, so the first row of the whole table in orderBy order is
        // returned.
        if (!StringUtils.isEmpty(column)) {
            selection = column + "=?";
        }
        String[] selectionArgs = selection == null ? null : new String[]{value};
        // limit follows SQLite syntax, e.g. "10,5" skips 10 rows and returns 5; only the first
        // returned row is converted.
        Cursor cursor = db.query(getTableName(), columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                pojo = fromCursor(cursor);
            } else {
                pojo = null;
            }
            cursor.close();
        }
        return pojo;
    }

    /**
     * 查询单条数据（按列查询，返回所有字段）。
     *
     * @param column 字段名称
     * @param value  字段值
     * @return The queries data.
     */
    public D queryFirst(String column, String value, String groupBy, String having, String orderBy, String limit) {
        // A null projection selects all columns, so fromCursor can see every field.
        return queryFirst(null, column, value, groupBy, having, orderBy, limit);
    }

    /**
     * 查询多条数据（按列查询）
     *
     * @param column
     * @param id
     * @param groupBy
     * @param having
     * @param orderBy
     * @param limit   未使用
     * @return 数据列表。
     */
    public List<D> queryList(String column, String id, String groupBy, String having, String orderBy,
                             String limit) {
        // Always returns a list, empty when nothing matches.
        List<D> list = new ArrayList<D>();
        D pojo = null;
        SQLiteDatabase db = getReadableDb();
        String selection = null;
        if (!(StringUtils.isEmpty(column))) {
            selection = column + "=?";
        }
        String[] selectionArgs = selection == null ? null : new String[]{id};
        Cursor cursor = db.query(getTableName(), null, selection, selectionArgs, groupBy, having, orderBy);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // moveToFirst has already placed the cursor on a row, so the do-while converts it
                // before advancing.
                do {
                    pojo = fromCursor(cursor);
                    if (pojo != null) {
                        list.add(pojo);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * 查询单条数据（按列查询）。
     *
     * @param columns       The list of columns to query. A null value will return all columns from the table specified
     * @param whereColumn   The optional column of "WHERE"
     * @param whereValue    The column value in "WHERE"
     * @param groupBy
     * @param having
     * @param orderBy
     * @param limit         未使用
     * @return The queries data.
     */
    public D queryFirst(String[] columns, String[] whereColumn, String[] whereValue, String groupBy,
                        String having, String orderBy, String limit) {
        D pojo = null;
        // Null arrays or a length mismatch give null without querying.
        if (whereColumn == null || whereValue == null || whereColumn.length != whereValue.length) {
            return pojo;
        }
        SQLiteDatabase db = getReadableDb();
        String selection = buildAndCondition(whereColumn);
        String[] selectionArgs = whereValue;
        Cursor cursor = db.query(getTableName(), columns, selection, selectionArgs, groupBy, having, orderBy);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                pojo = fromCursor(cursor);
            } else {
                pojo = null;
            }
            cursor.close();
        }
        return pojo;
    }

    /**
     * 查询单条数据（按列查询）
     *
     * @param whereColumn   where的列名
     * @param whereValue    the column value in "WHERE"
     * @param groupBy       group by
     * @param having        having
     * @param orderBy       order by
     * @param limit         limit
     * @return The queries data.
     */
    public D queryFirst(String[] whereColumn, String[] whereValue, String groupBy, String having,
                        String orderBy, String limit) {
        return queryFirst(null, whereColumn, whereValue, groupBy, having, orderBy, limit);
    }

    /**
     * This method is used to fetch the list of data.
     *
     * @param whereColumnNames The list of optional additional condition columns
     * @param whereValue       The list of optional column values
     * @param groupBy
     * @param having
     * @param orderBy          orderBy string
     * @param limit
     * @return A list of data, or null if the column names and values do not match.
     */
    public List<D> queryList(String[] whereColumnNames, String[] whereValue, String groupBy, String having,
                             String orderBy, String limit) {
        // null here means mismatched arguments; no matching rows gives an empty list instead.
        if (whereColumnNames == null || whereValue == null || whereColumnNames.length != whereValue.length) {
            return null;
        }
        String whereCondition = buildAndCondition(whereColumnNames);
        return queryListSafe(whereCondition, whereValue, groupBy, having, orderBy, limit);
    }

    /**
     * Query or conversion failures are logged and not rethrown; the caller gets the rows collected
     * before the failure.
     */
    protected List<D> queryListSafe(String whereCondition, String[] whereValue, String groupBy, String having,
                                    String orderBy, String limit) {
        List<D> list = new ArrayList<D>();
        D pojo = null;
        SQLiteDatabase db = getReadableDb();
        try {
            Cursor cursor = db.query(getTableName(), null, whereCondition, whereValue, groupBy, having, orderBy, limit);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        pojo = fromCursor(cursor);
                        if (pojo != null) {
                            list.add(pojo);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.info("Error occurred while get data from table:" + getTableName(), e);
        }
        return list;
    }

    /**
     * Every column but the last gets " AND " after its placeholder: ("a","b","c") gives "a=? AND
     * b=? AND c=?". A null array gives StringUtils.EMPTY.
     */
    protected String buildAndCondition(String... whereColumns) {
        if (whereColumns == null) {
            return StringUtils.EMPTY;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < whereColumns.length - 1; i++) {
            builder.append(whereColumns[i]).append("=?").append(" AND ");
        }
        builder.append(whereColumns[whereColumns.length - 1]).append("=?");
        return builder.toString();
    }

    /**
     * 按条件删除。
     *
     * @param whereColumn   the optional additional condition column
     * @param whereValue    the optional additional condition value
     * @return The number of rows affected
     */
    public int deleteByColumn(String whereColumn, String whereValue) {
        // A single equality bound as an argument; returns the number of deleted rows.
        String whereClause = whereColumn + "=?";
        String[] whereArgs = new String[]{whereValue};
        return getWritableDb().delete(getTableName(), whereClause, whereArgs);
    }

    /**
     * 按条件删除
     *
     * @param whereColumnNames the optional additional condition columns
     * @param whereValue       the optional additional condition values
     * @return true if at least one row was deleted, false otherwise or if the
     * column names and values do not match.
     */
    public boolean deleteMatching(String[] whereColumnNames, String[] whereValue) {
        // Reports true only when the delete removed at least one row; mismatched arrays delete
        // nothing.
        boolean matching = false;
        if (whereColumnNames == null || whereValue == null || (whereColumnNames.length != whereValue.length)) {
            return matching;
        }
        SQLiteDatabase db = getWritableDb();
        String whereClause = buildAndCondition(whereColumnNames);
        int count = db.delete(getTableName(), whereClause, whereValue);
        if (count > 0) {
            matching = true;
        }
        return matching;
    }

    /**
     * 根据列名集合和列值集合where in一个特定值删除。
     * <p>
     * <b>注意：此方法需要注意where后所使用的单引号，因为各个值在in中也有使用单引号的初始值，所以需要外层另设单引号使用</b></p>
     *
     * @param whereColNames 条件列名集合
     * @param whereColValue 条件列值集合
     * @param inColName     in里面的列名
     * @param inColValue    传进来的in的值
     */
    public void deleteWhereIn(String[] whereColNames, String[] whereColValue, String inColName, String inColValue) {
        SQLiteDatabase db = getWritableDb();
        // The statement is raw text for execSQL, so values are spliced in and string values must
        // already carry quotes.
        StringBuilder sb = new StringBuilder("DELETE FROM ");
        sb.append(getTableName());
        // With names {"uid"}, values {"'7'"}, inColName "id" and inColValue "1,2", this builds
        // "DELETE FROM t WHERE uid='7' AND id in (1,2)". When buildWhereClause returns null, "
        // WHERE " is appended directly instead.
        String whereClause = buildWhereClause(whereColNames, whereColValue);
        if (StringUtils.isEmpty(whereClause)) {
            sb.append(" WHERE ");
        } else {
            sb.append(whereClause).append(" AND ");
        }

        // 带有in字句的数据
        if (!StringUtils.isEmpty(inColName)) {
            sb.append(inColName).append(" in (").append(inColValue).append(")");
        }
        // execSQL returns nothing, so how many rows went is not reported.
        db.execSQL(sb.toString());
    }

    public SQLiteDatabase getWritableDb() {
        // Fetches a new handle from DatabaseHelper when none is cached or the cached one was
        // closed elsewhere.
        if (writableDb == null || !writableDb.isOpen()) {
            writableDb = DatabaseHelper.getInstance().getWritableDatabase();
        }
        return writableDb;
    }

    public SQLiteDatabase getReadableDb() {
        // Same lazy refresh as getWritableDb, kept in a separate field.
        if (readableDb == null || !readableDb.isOpen()) {
            readableDb = DatabaseHelper.getInstance().getReadableDatabase();
        }
        return readableDb;
    }

    /**
     * 组织where语句
     * <p>
     * <b>注意：where在前，结尾处没有and，还需要在结尾自行设置</b></p>
     *
     * @param colNames  列名集合
     * @param colValues 与列名相对应的值的集合（如果是String类型，请先自行添加''包裹）
     * @return 同等参数位的where语句，如果两个参数中有一个为null，或列名长度为0，则返回空；列名与列值的个数不匹配时抛出异常
     */
    public String buildWhereClause(String[] colNames, String[] colValues) {
        // Null arrays or zero names yield null, which deleteWhereIn treats as "no extra
        // conditions".
        if (colNames == null || colValues == null || colNames.length == 0) {
            return null;
        }

        // Any length difference throws, including values of length 0 with names present.
        if (colNames.length != colValues.length) {
            throw new IllegalArgumentException("the columns name size must be match with the values size");
        }

        // 拼接where的子句
        StringBuilder sb = new StringBuilder(" WHERE ");
        int i = 0;
        // i is declared outside the loop so it ends on the last index; {"a","b"} with {"1","'x'"}
        // gives " WHERE a=1 AND b='x'".
        for (; i < colNames.length - 1; i++) {
            sb.append(colNames[i]).append("=").append(colValues[i]).append(" AND ");
        }

        // 最后一个字段不加and
        sb.append(colNames[i]).append("=").append(colValues[i]);
        return sb.toString();
    }

    /**
     * 根据主键序列批量查询
     *
     * @param id       数据主键序列
     * @param idColumn 主键列名
     * @return 查询列表
     */
    public List<D> queryByIds(List<Long> id, String idColumn) {
        // The ids are joined by DbSchemaUtils.joinWithComma into the IN list as SQL text; the read
        // runs on the writable handle.
        Cursor cursor = getWritableDb().rawQuery(
                "SELECT * FROM " + getTableName() + " WHERE " + idColumn + " IN (" + DbSchemaUtils.joinWithComma(id)
                        + ")", null);
        List<D> datas = new ArrayList<D>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    D pojo = fromCursor(cursor);
                    if (pojo != null) {
                        datas.add(pojo);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return datas;
    }

    protected String getTableColumns() {
        // Takes the second type argument (C) of the direct generic superclass;
        // DbSchemaUtils.generateSchema turns that class into the column list inside CREATE TABLE.
        Type type = getClass().getGenericSuperclass();
        ParameterizedType parameterizedType = (ParameterizedType) type;
        Type[] params = parameterizedType.getActualTypeArguments();
        Class<? extends DbColumns> columns = (Class<? extends DbColumns>) params[1];
        return DbSchemaUtils.generateSchema(columns);
    }

    public interface DbColumns extends NOProguard {

        /**
         * Holds the logged-in user's id per row, which deleteCurrentUserData filters on.
         */
        @DbColumn(dataType = DbDataType.LONG)
        String COLUMN_LOGIN_USER_ID = "loginUserId";

        /**
         * Declared as the primary key with a generated integer value.
         */
        @DbColumn(primaryKey = true, generatedId = true, dataType = DbDataType.INT)
        String _ID = "_id";

    }

    // ----------------------Cursor Methods--------------------

    /**
     * Get the long value in cursor
     *
     * @param cursor {@link android.database.Cursor}
     * @return the long value in cursor with given column name, 0 if not exist.
     */
    protected long getLongColumn(Cursor cursor, String column) {
        long result = 0;
        int index = cursor.getColumnIndex(column);
        // getColumnIndex gives -1 for a column absent from the cursor, which yields 0, the same as
        // a stored 0.
        result = (index == -1) ? 0 : cursor.getLong(index);
        return result;
    }

    protected String getStringColumn(Cursor cursor, String column) {
        String result = null;
        int index = cursor.getColumnIndex(column);
        // An absent column gives null, as does an SQL NULL through getString.
        result = (index == -1) ? null : cursor.getString(index);
        return result;
    }

    protected byte[] getBlobColumn(Cursor cursor, String column) {
        byte[] result = null;
        int index = cursor.getColumnIndex(column);
        result = (index == -1) ? null : cursor.getBlob(index);
        return result;
    }

    // --------------------ContentValues Methods-----------------

    /**
     * Get the content values of the data with table columns.
     */
    protected ContentValues toContentValues(D data) {
        // Delegates to toValues unchanged.
        return toValues(data);
    }
}
