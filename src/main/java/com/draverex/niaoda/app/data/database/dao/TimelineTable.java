/*
 * Caches the signed-in user's timeline posts in SQLite, tagging every row with a loginUserId taken
 * from SessionManager; the reads, updates and deletes here filter on it. saveTimelines syncs the
 * table with a freshly fetched list inside one transaction: it inserts new posts, drops stored
 * ones no longer listed, and rebuilds each post's group mapping through TimelineGroupDao.
 * updateTimelines rewrites the content fields of existing rows. The query methods build raw SQL,
 * optionally left-joining the contacts table for author details and joining the group mapping to
 * filter by group. runQuery, readTimelines and fillTimeline then turn the rows into Timeline
 * objects.
 */
package com.draverex.niaoda.app.data.database.dao;

import static com.draverex.niaoda.app.data.database.column.TimeLineColumns.AUDIO_COLUMN;
import static com.draverex.niaoda.app.data.database.column.TimeLineColumns.AUTHOR_ID_COLUMN;
import static com.draverex.niaoda.app.data.database.column.TimeLineColumns.CONTENT_COLUMN;
import static com.draverex.niaoda.app.data.database.column.TimeLineColumns.DATE_COLUMN;
import static com.draverex.niaoda.app.data.database.column.TimeLineColumns.IMAGE_COLUMN;
import static com.draverex.niaoda.app.data.database.column.TimeLineColumns.IS_LIKE_COLUMN;
import static com.draverex.niaoda.app.data.database.column.TimeLineColumns.POST_ID_COLUMN;
import static com.draverex.niaoda.app.data.database.column.TimeLineColumns.SOCIAL_TOKEN_COLUMN;
import static com.draverex.niaoda.app.data.database.column.TimeLineColumns.TITLE_COLUMN;
import static com.draverex.niaoda.app.data.database.column.TimeLineColumns.USERS_COLUMN;
import static com.draverex.niaoda.app.data.database.column.TimeLineColumns.VIDEO_COLUMN;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.database.column.FriendTableColumns;
import com.draverex.niaoda.app.data.database.column.TimeLineColumns;
import com.draverex.niaoda.app.data.database.column.TimeLineGroupIdsTableColumns;
import com.draverex.niaoda.app.data.model.Timeline;
import com.draverex.niaoda.app.data.model.TimelineRaw;
import com.draverex.niaoda.app.data.model.UserSummary;
import com.draverex.niaoda.common.database.DbTable;
import com.draverex.niaoda.common.database.tool.DbSchemaUtils;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.util.IdCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Database table for timeline posts.
 *
 */
public class TimelineTable extends DbTable<Object, TimeLineColumns> {

    /**
     * Single eagerly created instance returned by getInstance and shared by all callers.
     */
    private static TimelineTable instance = new TimelineTable();

    @Override
    protected Object fromCursor(Cursor cursor) {
        return parseRaw(cursor);
    }

    @Override
    protected ContentValues toValues(Object obj) {

        // Full row for inserts; any object other than a TimelineRaw fails the cast with a
        // ClassCastException.
        return buildContentValues((TimelineRaw) obj);
    }

    @Override
    protected ContentValues toContentValues(Object obj) {
        // Update variant: it holds only the fields buildUpdateValues sets, so the row keys, date,
        // author and like state stay as stored.
        return buildUpdateValues((TimelineRaw) obj);
    }

    public static TimelineTable getInstance() {
        return instance;
    }

    @Override
    protected String getTableName() {
        return "timeline";
    }

    protected ContentValues buildContentValues(TimelineRaw timeline) {
        ContentValues result = new ContentValues();

        // Tags the row with the current user so every query and delete here can filter on
        // loginUserId; the same post id may therefore appear once for each of several users.
        result.put("loginUserId", SessionManager.getInstance().getUserIdString());
        result.put(AUDIO_COLUMN, timeline.getAudio());
        result.put(VIDEO_COLUMN, timeline.getVideo());
        // Images and the user summary go in as bytes; fillTimeline turns them back into objects
        // with IdCodec.decode.
        result.put(IMAGE_COLUMN, timeline.getImagesAsByte());
        result.put(CONTENT_COLUMN, timeline.getContent());
        result.put(DATE_COLUMN, timeline.getDate());
        result.put(POST_ID_COLUMN, timeline.getId());
        result.put(TITLE_COLUMN, timeline.getTitle());
        result.put(AUTHOR_ID_COLUMN, timeline.getAuthorId());
        // is_like is written as 1 or 0, and fillTimeline reads it back with getInt.
        result.put(IS_LIKE_COLUMN, timeline.isLike() ? 1 : 0);
        result.put(USERS_COLUMN, IdCodec.encode(timeline.getUser()));
        result.put(SOCIAL_TOKEN_COLUMN, timeline.getSocialToken());

        return result;
    }

    protected TimelineRaw parseRaw(Cursor cursor) {
        return null;
    }

    public void saveTimelines(List<TimelineRaw> timelines) {
        if (timelines != null) {

            //
            // insert the timeline node into db
            //
            SQLiteDatabase database = getWritableDb();
            // Start the whole thing as an atomic DB transaction.
            try {
                database.beginTransaction();
                // Existing group mappings are cleared before the loop, and the loop writes them
                // again for each listed post.
                TimelineGroupDao.getInstance().deleteAll();
                // loadPostIds returns the ids sorted ascending, which findIndex's binary search
                // needs. Matches are removed as they are found, so the list ends up holding only
                // stored ids that the new list lacks.
                List<Long> ids = loadPostIds();
                // Walks the list from its end. Example with stored [3, 5, 9] and incoming [9, 7,
                // 3]: 3 is found and removed (ids become [5, 9]), 7 is missing and inserted, and 9
                // is found and removed (ids become [5]). Post 5 is then deleted below.
                for (int i = timelines.size() - 1; i >= 0; i--) {
                    TimelineRaw timeline = timelines.get(i);
                    int pos = findIndex(ids, timeline.getId());
                    // A negative result means the id is not stored yet; rows already stored are
                    // left as they are, not updated.
                    if (pos < 0) {
                        insert(timeline);
                    } else {
                        // pos is an int, so this removes by index, and the list stays sorted for
                        // the next search.
                        ids.remove(pos);
                    }
                    TimelineGroupDao.getInstance().saveGroupIds(database, timeline.getId(), timeline.getGroupIds());
                }
                // ids left over are stored locally but no longer in the given list
                if (!ids.isEmpty()) {
                    // Negative ids are taken out of the delete, so locally stored posts with
                    // negative ids survive the sync.
                    removeNegativeIds(ids);
                    // Deletes the leftover ids for the current user only, passing them joined into
                    // one string by DbSchemaUtils.
                    deleteWhereIn(new String[]{"loginUserId"}, new String[]{SessionManager.getInstance().getUserIdString()},
                            POST_ID_COLUMN, DbSchemaUtils.joinWithCommaSpace(ids));
                }
                // Skipped when anything above throws; the exception is then logged and
                // endTransaction rolls back every insert and delete made in this call.
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.info("Error occurred while insert timeline node into database.", e);
            }
            database.endTransaction();
        }
    }

    /**
     * Removes the negative post ids from the list.
     *
     * @param list collection of post ids.
     */
    private void removeNegativeIds(List<Long> list) {
        // Walks backward so that removing index i never shifts an element that has not been
        // checked yet; [-2, 5, -1] becomes [5].
        int count = list.size();
        for (int i = count - 1; i >= 0; i--) {
            if (list.get(i) < 0) {
                list.remove(i);
            }
        }
    }

    public boolean deletePost(long postId) {
        // Matches both loginUserId and post id, so only the current user's copy is removed; the
        // boolean comes straight from deleteMatching.
        return deleteMatching(new String[]{"loginUserId", POST_ID_COLUMN}, new String[]{SessionManager.getInstance().getUserIdString(), postId + ""});
    }

    public List<Timeline> queryPage(int page, int batch) {
        StringBuilder sql = new StringBuilder();
        // The left join keeps posts whose author has no contact row; those rows get empty f
        // columns, and fillTimeline falls back to the users blob. The page argument goes straight
        // into OFFSET as a row count: page 40 with batch 20 returns rows 41 to 60.
        sql.append("SELECT ").append(buildSelectColumns()).
                append(" from ").append(getTableName()).append(" AS t ").
                append("left join ").append(ContactsDao.getInstance().getTableName()).append(" AS f on f." + FriendTableColumns.COLUMN_FID).
                append("=t.").append(AUTHOR_ID_COLUMN).append(" AND t.loginUserId").append("=f.loginUserId").
                append(" WHERE t.").append("loginUserId").append("=").append(SessionManager.getInstance().getUserIdString()).
                append(" ORDER BY t." + DATE_COLUMN + " DESC ").append("limit ").append(batch).append(" Offset ").append(page);
        return runQuery(sql.toString());
    }

    public List<Timeline> queryByGroup(long groupId, int page, int batch) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(buildSelectColumns());
        sb.append(" FROM ").append(getTableName()).append(" AS t ");
        sb.append("LEFT JOIN ").append(ContactsDao.getInstance().getTableName()).append(" AS f ON f.").append(FriendTableColumns.COLUMN_FID).append("=").
                append("t.").append(AUTHOR_ID_COLUMN).append(" AND f.").append("loginUserId").append("=t.").append("loginUserId").append(" ");
        // The inner join with the group mapping, narrowed to groupId below, keeps only posts
        // mapped to that group.
        sb.append("JOIN ").append(TimelineGroupDao.getInstance().getTableName()).append(" as tg ").append("ON t.").append(POST_ID_COLUMN).append("=tg.").append(TimeLineGroupIdsTableColumns.COLUMN_TIMELINE_ID);
        sb.append(" WHERE t.").append("loginUserId").append("=").append(SessionManager.getInstance().getUserIdString());
        sb.append(" AND tg.").append(TimeLineGroupIdsTableColumns.COLUMN_GROUP_ID).append("=").append(groupId);
        sb.append(" ORDER BY ").append(DATE_COLUMN).append(" DESC ");
        // Same OFFSET rule as queryPage: page counts rows, not pages.
        sb.append("limit ").append(batch).append(" Offset ").append(page);
        return runQuery(sb.toString());
    }

    public List<Timeline> queryByAuthor(long authorId, int page, int batch) {
        StringBuilder sql = new StringBuilder();
        String[] columns = {POST_ID_COLUMN, AUTHOR_ID_COLUMN, DATE_COLUMN, TITLE_COLUMN, CONTENT_COLUMN, AUDIO_COLUMN,
                VIDEO_COLUMN, IMAGE_COLUMN, USERS_COLUMN, SOCIAL_TOKEN_COLUMN, IS_LIKE_COLUMN};
        // There is no contacts join here, so no fid column comes back and fillTimeline reads
        // author data from the users blob.
        sql.append("SELECT ").append(DbSchemaUtils.qualifyColumns(null, columns)).append(" FROM ").append(getTableName());
        sql.append(" WHERE ").append("loginUserId").append("=").append(SessionManager.getInstance().getUserIdString());
        sql.append(" AND ").append(AUTHOR_ID_COLUMN).append("=").append(authorId);
        sql.append(" ORDER BY ").append(DATE_COLUMN).append(" DESC ");
        sql.append("limit ").append(batch).append(" Offset ").append(page);
        return runQuery(sql.toString());
    }

    private String buildSelectColumns() {
        String[] columns1 = {POST_ID_COLUMN, AUTHOR_ID_COLUMN, DATE_COLUMN, TITLE_COLUMN, CONTENT_COLUMN, AUDIO_COLUMN,
                VIDEO_COLUMN, IMAGE_COLUMN, USERS_COLUMN, SOCIAL_TOKEN_COLUMN, IS_LIKE_COLUMN};
        String[] columns2 = {FriendTableColumns.COLUMN_FID, FriendTableColumns.COLUMN_DISPLAY_NAME, FriendTableColumns.COLUMN_LABEL, FriendTableColumns.COLUMN_AVATAR};
        // The eleven timeline columns of t come first, then the four contact columns of f;
        // fillTimeline looks them up by name, not by position.
        return DbSchemaUtils.qualifyColumns("t", columns1) + "," + DbSchemaUtils.qualifyColumns("f", columns2);
    }

    protected ContentValues buildUpdateValues(TimelineRaw timeline) {
        ContentValues result = new ContentValues();
        // loginUserId and post_id are left out because updateTimelines uses them as the WHERE
        // keys.
        result.put(AUDIO_COLUMN, timeline.getAudio());
        result.put(VIDEO_COLUMN, timeline.getVideo());
        result.put(IMAGE_COLUMN, timeline.getImagesAsByte());
        result.put(CONTENT_COLUMN, timeline.getContent());
        result.put(TITLE_COLUMN, timeline.getTitle());
        result.put(USERS_COLUMN, IdCodec.encode(timeline.getUser()));
        result.put(SOCIAL_TOKEN_COLUMN, timeline.getSocialToken());

        return result;
    }

    /**
     * sortedList must be in ascending order. Returns the index when the value is found and a
     * negative number otherwise: Collections.binarySearch gives -(insertion point) - 1, for
     * example -2 for 4 in [3, 5]. An empty list yields -1 either way.
     */
    private int findIndex(List<Long> sortedList, long value) {
        if (sortedList.isEmpty()) {
            return -1;
        } else {
            return Collections.binarySearch(sortedList, value);
        }
    }

    /**
     * Returns null, not an empty list, when the query finds no rows, so callers must check for
     * null. The cursor is closed here in that case and by readTimelines otherwise.
     */
    private List<Timeline> runQuery(String sql) {
        Cursor cursor = getReadableDb().rawQuery(sql, null);
        if (cursor != null && cursor.moveToFirst()) {
            return readTimelines(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Expects the cursor already on its first row. Each row costs a separate getGroups lookup,
     * which must come after fillTimeline because it needs the id read there.
     */
    private List<Timeline> readTimelines(Cursor cursor) {
        List<Timeline> result = new ArrayList<Timeline>();
        do {
            Timeline item = new Timeline();
            fillTimeline(cursor, item);
            item.setGroups(TimelineGroupDao.getInstance().getGroups(item.getId()));
            result.add(item);
        } while (cursor.moveToNext());
        cursor.close();
        return result;
    }

    private List<Long> loadPostIds() {
        List<Long> result = new ArrayList<Long>();
        SQLiteDatabase database = getReadableDb();
        // The ascending order is what findIndex's binary search relies on; only the current user's
        // ids are loaded.
        Cursor cursor = database.query(getTableName(), new String[]{POST_ID_COLUMN}, "loginUserId=?",
                new String[]{SessionManager.getInstance().getUserIdString()}, null, null, POST_ID_COLUMN + " ASC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(POST_ID_COLUMN));
                    result.add(id);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Each field is read only if its column is in the result, so the same method serves the joined
     * queries and the author query, which selects no contact columns.
     */
    private void fillTimeline(Cursor cursor, Timeline result) {
        //audio
        int columnIndex = cursor.getColumnIndex(AUDIO_COLUMN);
        if (columnIndex != -1) {
            result.setAudio(cursor.getString(columnIndex));
        }
        //video
        columnIndex = cursor.getColumnIndex(VIDEO_COLUMN);
        if (columnIndex != -1) {
            result.setVideo(cursor.getString(columnIndex));
        }
        //image
        columnIndex = cursor.getColumnIndex(IMAGE_COLUMN);
        if (columnIndex != -1) {
            // The images blob is decoded by IdCodec into an untyped List.
            result.setImage((List) IdCodec.decode(cursor.getBlob(columnIndex)));
        }
        //content
        columnIndex = cursor.getColumnIndex(CONTENT_COLUMN);
        if (columnIndex != -1) {
            result.setContent(cursor.getString(columnIndex));
        }
        //date
        columnIndex = cursor.getColumnIndex(DATE_COLUMN);
        if (columnIndex != -1) {
            result.setDate(cursor.getLong(columnIndex));
        }
        //id
        columnIndex = cursor.getColumnIndex(POST_ID_COLUMN);
        if (columnIndex != -1) {
            result.setId(cursor.getLong(columnIndex));
        }
        //title
        columnIndex = cursor.getColumnIndex(TITLE_COLUMN);
        if (columnIndex != -1) {
            result.setTitle(cursor.getString(columnIndex));
        }
        //authorId
        columnIndex = cursor.getColumnIndex(AUTHOR_ID_COLUMN);
        if (columnIndex != -1) {
            result.setAuthorId(cursor.getLong(columnIndex));
        }
        //social token
        columnIndex = cursor.getColumnIndex(SOCIAL_TOKEN_COLUMN);
        if (columnIndex != -1) {
            result.setSocialToken(cursor.getString(columnIndex));
        }
        // is_like
        columnIndex = cursor.getColumnIndex(IS_LIKE_COLUMN);
        if (columnIndex != -1) {
            result.setLike(cursor.getInt(columnIndex));
        }

        columnIndex = cursor.getColumnIndex(FriendTableColumns.COLUMN_FID);
        // A nonzero fid means a contact row matched the author, so avatar, name and label come
        // from the contacts table. Otherwise, including results with no fid column at all, the
        // author is decoded from the users blob.
        if (columnIndex != -1 && cursor.getLong(columnIndex) != 0) {
            result.setUserId(cursor.getLong(columnIndex));
            columnIndex = cursor.getColumnIndex(FriendTableColumns.COLUMN_AVATAR);
            if (columnIndex != -1) {
                result.setAuthorAvatar(cursor.getString(columnIndex));
            }
            columnIndex = cursor.getColumnIndex(FriendTableColumns.COLUMN_DISPLAY_NAME);
            if (columnIndex != -1) {
                result.setAuthorName(cursor.getString(columnIndex));
            }
            columnIndex = cursor.getColumnIndex(FriendTableColumns.COLUMN_LABEL);
            if (columnIndex != -1) {
                result.setAuthorLabel(cursor.getString(columnIndex));
            }
        } else {
            //user
            columnIndex = cursor.getColumnIndex(USERS_COLUMN);
            if (columnIndex != -1) {
                result.setUser((UserSummary) IdCodec.decode(cursor.getBlob(columnIndex)));
            }
        }
    }

    public void updateTimelines(List<TimelineRaw> timelines) {
        // Null or empty input returns without opening a transaction.
        if (timelines == null || timelines.isEmpty()) {
            return;
        }
        SQLiteDatabase database = getWritableDb();
        try {
            database.beginTransaction();
            for (TimelineRaw item : timelines) {
                // Each update is matched by current user and post id; a post with no stored row
                // changes nothing.
                update(buildUpdateValues(item), new String[]{"loginUserId", POST_ID_COLUMN}, new String[]{SessionManager.getInstance().getUserIdString(), item.getId() + ""});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // Any failure is only logged; because setTransactionSuccessful was skipped,
            // endTransaction in finally undoes every update in the batch.
            Logger.info("Error occurred when update timeline db", e);
        } finally {
            database.endTransaction();
        }
    }
}
