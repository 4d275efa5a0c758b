/*
 * Stands in for the media store with an in-memory SQLite database holding an images table and a
 * video table, registered under the "media" authority by install. add writes rows through the
 * app's ContentResolver, so they arrive through insert like any other row. query, update and
 * delete take the table from the URI and narrow to one row when the URI ends in an id. An insert
 * without a file path is treated as a camera shot and filled in as one.
 */
package com.draverex.niaoda.common.widget.mediapicker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore.MediaColumns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's media store for a test: its images and video tables in SQLite under the "media"
 * authority, so the app's loaders run their own selections on the rows a test adds.
 */
public class TestMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    public static void install() {
        // Registers and creates the provider; call it before add or any query. Each call gives a
        // fresh, empty database.
        Robolectric.setupContentProvider(TestMediaStore.class, "media");
    }

    /** A row as the system keeps it for a file in the named folder. */
    public static void add(Uri table, String path, String folder, String mime, long added) {
        ContentValues values = new ContentValues();
        values.put(MediaColumns.DATA, path);
        values.put(MediaColumns.MIME_TYPE, mime);
        values.put(MediaColumns.DATE_ADDED, added);
        // The bucket id is the folder name's hashCode, so every row of one folder shares an id;
        // all Camera rows, for example, get the same one.
        values.put(MediaColumns.BUCKET_ID, String.valueOf(folder.hashCode()));
        values.put(MediaColumns.BUCKET_DISPLAY_NAME, folder);
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
    }

    @Override
    public boolean onCreate() {
        // A null path opens a database in memory, which is gone with the provider.
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "video"}) {
            // title, latitude, longitude and duration are there so a projection that names them
            // finds the column.
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, mime_type TEXT,"
                    + " date_added INTEGER, bucket_id TEXT, bucket_display_name TEXT, title TEXT, latitude REAL,"
                    + " longitude REAL, duration INTEGER)");
        }
        return true;
    }

    // content://media/external/images/media[/id]
    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    private static String where(Uri uri, String selection) {
        // More than three segments means an id follows: .../images/media/7 becomes _id=7, and the
        // caller's selection is dropped.
        return uri.getPathSegments().size() > 3 ? "_id=" + ContentUris.parseId(uri) : selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // No grouping; the caller's sort order applies as given.
        return db.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!values.containsKey(MediaColumns.DATA)) {
            // A camera shot's row: the system names its file in the Pictures folder.
            values.put(MediaColumns.DATA, "/sdcard/Pictures/" + values.getAsString(MediaColumns.TITLE));
            values.put(MediaColumns.BUCKET_ID, String.valueOf("Pictures".hashCode()));
            values.put(MediaColumns.BUCKET_DISPLAY_NAME, "Pictures");
            // In seconds, like the column; the current time is far above the test rows' 100 to
            // 500, so the shot counts as newest.
            values.put(MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        // db.insert returns -1 when the row can't be written, and that id is appended all the
        // same.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
