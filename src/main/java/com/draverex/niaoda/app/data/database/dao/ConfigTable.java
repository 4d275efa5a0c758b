/*
 * Keeps key/value settings in "ConfigTable", one key and value per row. The global methods
 * (saveValue, getValue, deleteKey) match on key alone, while the user methods (saveUserValue,
 * getUserValue, increment, resetValue, getInt) also match the loginUserId taken from
 * SessionManager. Each save looks for an existing row and updates it, or inserts a new one.
 * saveAll and insertList run their batches inside transactions, and insert is routed to saveAll,
 * so rows are written only as key/value ContentValues. A read turns a row into a one-entry map
 * keyed by the stored key.
 */
package com.draverex.niaoda.app.data.database.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.database.column.ConfigTableColumns;
import com.draverex.niaoda.common.database.DbTable;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.util.StringUtils;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigTable extends DbTable<Object, ConfigTableColumns> {
    /**
     * Created lazily on the first getInstance call.
     */
    private static ConfigTable instance;

    public static ConfigTable getInstance() {
        if (instance == null) {
            instance = new ConfigTable();
        }
        return instance;
    }

    @Override
    protected String getTableName() {
        return "ConfigTable";
    }

    public int deleteKey(String key) {
        return deleteByColumn("key", key);
    }

    public long saveValue(String key, String value) {
        // An empty key or value is rejected with -1, so an empty string cannot be stored this way.
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(value)) {
            return -1;
        }

        Map<String, String> existValue = (Map) queryFirst("key", key,
                null, null, null, null);

        if (existValue != null) {
            // Updates every row with this key whatever its owner, and toUserValues also rewrites
            // loginUserId to the current user; the result is the updated-row count.
            return updateByColumn(toUserValues(key, value), "key", key);
        }

        // SQLiteDatabase.insert returns the new row id, or -1 on error.
        return getWritableDb().insert(getTableName(), null, toUserValues(key, value));
    }

    public long saveUserValue (String key, String value) {
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(value)) {
            return -1;
        }

        Map<String, String> existValue = (Map) queryFirst(new String[]{"loginUserId", "key"},
                new String[]{SessionManager.getInstance().getUserIdString(), key}, null, null, null, null);

        if (existValue != null) {
            // The update path uses toKeyValues, so loginUserId is only written when a row is first
            // inserted.
            return update(toKeyValues(key, value), new String[] {"loginUserId", "key"},
                    new String[] {SessionManager.getInstance().getUserIdString(), key});
        }

        return getWritableDb().insert(getTableName(), null, toUserValues(key, value));
    }


    public long saveAll(Map<String, String> map) {
        if (map == null) {
            return -1;
        }

        long id;

        // The writes commit together; when called from insertList they join its outer transaction,
        // so they commit only when that one does.
        getWritableDb().beginTransaction();

        try {
            Set<String> keys = map.keySet();

            for (String key : keys) {
                saveUserValue(key, map.get(key));
            }

            getWritableDb().setTransactionSuccessful();
            // Returns the number of keys, not rows changed: a map of 3 entries returns 3 even if
            // one was skipped for an empty value.
            id = keys.size();
        } catch (Exception e) {
            Logger.error("Error to save data to config table", e);
            id = -1;
        } finally {
            getWritableDb().endTransaction();
        }

        return id;
    }

    @Override
    public boolean insertList(List obList) {
        boolean success = false;

        if (obList != null && !obList.isEmpty()) {
            getWritableDb().beginTransaction();

            try {
                // Each element must be a Map of strings; a wrong element type throws inside the
                // try, and the method then returns false.
                for (Map<String, String> map : (List<Map<String, String>>) obList) {
                    saveAll(map);
                }

                getWritableDb().setTransactionSuccessful();
                success = true;
            } catch (Exception e) {
                Logger.error("Error to save data to config table", e);
            } finally {
                getWritableDb().endTransaction();
            }
        }

        return success;
    }

    public String getValue (String key) {
        // Matches on key alone, so when several users have the same key, the first row returned is
        // used.
        Map<String, String> kvMap = (Map) this.queryFirst("key", key, null, null, null, null);

        // valuesFromCursor keys the map by the stored key, so get(key) yields that row's value.
        return kvMap != null ? kvMap.get(key) : null;
    }

    public String getUserValue (String key) {
        Map<String, String> kvMap = (Map) this.queryFirst(new String[]{"loginUserId", "key"},
                new String[]{SessionManager.getInstance().getUserIdString(), key}, null, null, null, null);

        return kvMap != null ? kvMap.get(key) : null;
    }

    public void increment (String key, int increment) {
        // A stored value at or below zero, a missing key or unparseable text all count as 0:
        // stored "-4" with increment 2 saves "2".
        int currentValue = this.getInt(key);

        if (currentValue <= 0) {
            currentValue = 0;
        }
        this.saveUserValue(key, Integer.toString(currentValue + increment));
    }

    public void resetValue (String key) {
        ContentValues values = new ContentValues();

        // Only the current user's existing row is changed; no row is created when the key is
        // absent.
        values.put("value", 0);
        update(values, new String[] {"loginUserId", "key"},
                new String[] {SessionManager.getInstance().getUserIdString(), key});
    }

    public int getInt (String key) {
        int v = 0;
        String s = this.getUserValue(key);

        if (!StringUtils.isEmpty(s)) {
            try {
                // Text that is not an integer, such as "abc", raises an exception that is ignored,
                // leaving 0.
                v = Integer.valueOf(s);
            } catch (Exception e) {   }
        }

        return v;
    }

    private ContentValues toUserValues(String key, String value) {
        ContentValues values = toKeyValues(key, value);
        values.put("loginUserId", SessionManager.getInstance().getUserIdString());
        return values;
    }

    private ContentValues toKeyValues(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        return values;
    }

    @Override
    protected ContentValues toValues(Object obj) {
        return toMapValues((Map<String, String>) obj);
    }

    @Override
    public long insert(Object obj) {
        // A single map inserts through saveAll, so its entries are stored per user and the result
        // is the key count, or -1.
        return saveAll((Map<String, String>) obj);
    }

    /**
     * Not supported; values are stored as one key/value pair per row.
     */
    protected ContentValues toMapValues(Map<String, String> entityList) {
        throw new UnsupportedOperationException("Not support method generateContentValues");
    }

    @Override
    protected Object fromCursor(Cursor cursor) {
        return valuesFromCursor(cursor);
    }

    protected Map<String, String> valuesFromCursor(Cursor cursor) {
        Map<String, String> kv = null;
        if (cursor != null) {
            // A non-null cursor always yields a one-entry map. Hashtable.put throws
            // NullPointerException for a null key or value, so a missing column or NULL cell fails
            // here.
            kv = new Hashtable<String, String>();
            int index = cursor.getColumnIndex("key");
            String key = index != -1 ? cursor.getString(index) : null;
            index = cursor.getColumnIndex("value");
            String value = index != -1 ? cursor.getString(index) : null;
            kv.put(key, value);
        }
        return kv;
    }

}
