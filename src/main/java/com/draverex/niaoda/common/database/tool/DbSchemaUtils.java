package com.draverex.niaoda.common.database.tool;

import com.draverex.niaoda.common.database.DbTable;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.util.ReflectUtil;
import com.draverex.niaoda.common.util.StringUtils;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Database's schema build tool to build database schema automatic.
 */
public class DbSchemaUtils {

    /**
     * To generate the table schema.
     *
     * @param dbColumnsClz use to generate the table schema
     * @return the full table schema.
     */
    public static String generateSchema(Class<? extends DbTable.DbColumns> dbColumnsClz) {
        // Builds only the column-definition list, e.g. "id INTEGER PRIMARY KEY AUTOINCREMENT,title
        // TEXT", without CREATE TABLE or parentheses.
        StringBuilder sb = new StringBuilder();
        List<Field> fields = ReflectUtil.getStaticFields(dbColumnsClz, DbTable.DbColumns.class);
        // No column constants yields an empty string. This also guarantees that the trailing-comma
        // trim below has a comma to remove.
        if (fields == null || fields.isEmpty())
            return StringUtils.EMPTY;
        try {
            for (Field field : fields) {
                DbColumn dbColumn = field.getAnnotation(DbColumn.class);
                field.setAccessible(true);

                // add the column name.
                sb.append(field.get(dbColumnsClz));
                if (dbColumn == null) {
                    sb.append(" ");
                    sb.append("TEXT");
                } else {
                    // add the datatype for the column.
                    DbDataType dbDataType = dbColumn.dataType();
                    // toSqlType supplies its own leading space, unlike the unannotated branch
                    // above.
                    sb.append(toSqlType(dbDataType));
                    // add primary key
                    if (dbColumn.primaryKey()) {
                        sb.append(" ").append("PRIMARY KEY");
                    }

                    // add auto increment column.
                    if (dbColumn.generatedId()) {
                        sb.append(" ").append("AUTOINCREMENT");
                    }
                }
                sb.append(",");
            }
            // Drops the final comma. fields is non-empty here, so at least one comma was appended.
            sb.replace(sb.length() - 1, sb.length(), "");

        } catch (Exception e) {
            // Any reflection failure discards the partial schema, so callers get either a complete
            // list or an empty string.
            Logger.info("Can not generate table " + dbColumnsClz.getSimpleName() + " schema.");
            sb.replace(0, sb.length(), StringUtils.EMPTY);
        }

        return sb.toString();
    }

    private static String toSqlType(DbDataType dbDataType) {
        String sqlType;
        switch (dbDataType) {
            case INT:
                sqlType = " INTEGER";
                break;

            case LONG:
                sqlType = " LONG";
                break;
            case DOUBLE:
                sqlType = " DOUBLE";
                break;
            case BLOB:
                sqlType = " BLOB";
                break;
            case BOOLEAN:
                sqlType = " BOOLEAN";
                break;
            default:
                sqlType = " TEXT";
                break;

        }
        return sqlType;
    }

    /**
     * To qualify table columns name.
     *
     * @param table table name
     * @param cols  columns
     * @return qualified string
     */
    public static String qualifyColumns(String table, String... cols) {
        // Each column gets the table prefix; with an empty table the names are joined bare. ("t",
        // "a", "b") gives "t.a,t.b".
        if (cols == null || cols.length == 0)
            return StringUtils.EMPTY;
        StringBuilder sb = new StringBuilder();

        if (!StringUtils.isEmpty(table)) {
            sb.append(table).append(".");
        }
        sb.append(cols[0]);
        for (int i = 1; i < cols.length; i++) {
            sb.append(",");
            if (!StringUtils.isEmpty(table)) {
                sb.append(table).append(".");
            }
            sb.append(cols[i]);
        }
        return sb.toString();
    }

    /**
     * To join the list's as a string with comma separate.
     *
     * @param list list
     * @return comma separated string
     */
    public static String joinWithComma(List<?> list) {
        if (list == null || list.isEmpty())
            return StringUtils.EMPTY;
        StringBuilder sb = new StringBuilder();

        // [1, 2, 3] gives "1,2,3". The last element is appended outside the loop, so no trailing
        // comma is left.
        for (int i = 0; i < list.size() - 1; i++) {
            sb.append(list.get(i).toString()).append(',');
        }
        sb.append(list.get(list.size() - 1));
        return sb.toString();
    }

    /**
     * To join the list's as a string with ", " as the words separate.
     *
     * @param list list
     * @return comma and space separated string
     */
    public static String joinWithCommaSpace(List<?> list) {
        if (list == null || list.isEmpty())
            return StringUtils.EMPTY;
        StringBuilder sb = new StringBuilder();
        // [1, 2, 3] gives "1, 2, 3".
        sb.append(list.get(0));
        for (int i = 1; i < list.size(); i++) {
            sb.append(", ").append(list.get(i));
        }

        return sb.toString();
    }
}
