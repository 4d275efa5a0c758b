/*
 * Creates the SQLite database "nd.db" at schema version 1 from a fixed list of table objects, one
 * per Table enum constant. getInstance lazily builds one shared helper from the application
 * context. onCreate runs each table's create SQL in enum order. onUpgrade drops and recreates
 * every listed table, so all stored rows are discarded on any version change.
 */
package com.draverex.niaoda.app.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draverex.niaoda.app.data.database.dao.ArticleTable;
import com.draverex.niaoda.app.data.database.dao.ConfigTable;
import com.draverex.niaoda.app.data.database.dao.ContactsDao;
import com.draverex.niaoda.app.data.database.dao.FavoriteTable;
import com.draverex.niaoda.app.data.database.dao.GroupDao;
import com.draverex.niaoda.app.data.database.dao.SearchHistoryDao;
import com.draverex.niaoda.app.data.database.dao.SystemMessageDao;
import com.draverex.niaoda.app.data.database.dao.TimelineGroupDao;
import com.draverex.niaoda.app.data.database.dao.TimelineTable;
import com.draverex.niaoda.common.ELApplication;
import com.draverex.niaoda.common.database.DbTable;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Built on the first getInstance call and reused after that.
     */
    private static DatabaseHelper instance;

    public DatabaseHelper(Context context) {
        // Version 1; raising this number makes SQLiteOpenHelper call onUpgrade on existing
        // installs.
        super(context, "nd.db", null, 1);
    }

    public static DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper(ELApplication.getAppContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Table table : Table.values()) {
            db.execSQL(table.getTable().getCreateTableSql());
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are not consulted, so every upgrade wipes each table and
        // rebuilds it empty.
        for (Table table : Table.values()) {
            db.execSQL(table.getTable().getDropTableSql());
            db.execSQL(table.getTable().getCreateTableSql());
        }
    }

    /**
     * Constant order is the order tables are created and dropped; each constant holds the
     * singleton of its table class.
     */
    public enum Table {
        Config(ConfigTable.getInstance()),
        Article(ArticleTable.getInstance()),
        SystemMessage(SystemMessageDao.getInstance()),
        SearchHistory(SearchHistoryDao.getInstance()),
        Friends(ContactsDao.getInstance()),
        Groups(GroupDao.getInstance()),
        Timeline(TimelineTable.getInstance()),
        TimelineGroup(TimelineGroupDao.getInstance()),
        Favorite(FavoriteTable.getInstance());

        private final DbTable table;

        Table(DbTable table) {
            this.table = table;
        }

        /**
         * Unchecked cast chosen by the caller; asking for the wrong subtype fails with
         * ClassCastException at the caller's assignment.
         */
        public <T extends DbTable> T getTable() {
            return (T) table;
        }
    }
}
