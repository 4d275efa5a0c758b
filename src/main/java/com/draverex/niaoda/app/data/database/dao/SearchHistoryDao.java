/*
 * Keeps each user's search history in the search_history table, reusing Note as the row model.
 * title holds the search key, body the search type, and createdAt the value stored in serch_time.
 * saveSearch inserts a new entry or refreshes an existing one, so the same key and type never get
 * a second row through it. getSearchHistory reads the newest ten entries per type.
 */
package com.draverex.niaoda.app.data.database.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.database.column.SearchHistoryColumns;
import com.draverex.niaoda.app.data.model.Note;
import com.draverex.niaoda.common.database.DbTable;
import com.draverex.niaoda.common.util.StringUtils;

import java.util.List;

public class SearchHistoryDao extends DbTable<Object, SearchHistoryColumns>
{
    private static SearchHistoryDao ins = new SearchHistoryDao();

    public static SearchHistoryDao getInstance()
    {
        return ins;
    }
    
    @Override
    protected String getTableName()
    {
        return "search_history";
    }
    

    @Override
    protected ContentValues toValues(Object data)
    {
        return this.toContentValues((Note)data);
    }

    
    @Override
    protected Object fromCursor(Cursor cursor)
    {
        return this.noteFromCursor(cursor);
    }


    protected ContentValues toContentValues(Note note)
    {
        ContentValues values = new ContentValues();

        values.put("loginUserId", SessionManager.getInstance().getUserIdString());
        values.put("search_key", note.title);
        values.put("serch_time", note.createdAt);
        values.put("search_type", note.body);

        return values;
    }

    protected Note noteFromCursor(Cursor cursor)
    {
        Note note = new Note();

        // The column name serch_time must be spelled here exactly as in toContentValues and in the
        // sort order of getSearchHistory.
        note.title = this.getStringColumn(cursor, "search_key");
        note.body = this.getStringColumn(cursor, "search_type");
        note.createdAt = this.getLongColumn(cursor, "serch_time");

        return note;
    }

    public void saveSearch(String content, String searchType)
    {
        // Empty content is dropped without touching the table.
        if (!StringUtils.isEmpty(content))
        {
            Note note = Note.create(searchType, content);

            // Inserts only when no row has this key and type for this user. Otherwise it takes the
            // update path with the fresh values from note.
            if (!this.exists(new String[] { "search_key", "search_type", "loginUserId" },
                    new String[] { content, searchType, SessionManager.getInstance().getUserIdString() }))
            {
                this.insert(note);
            }
            else
            {
                this.update(toContentValues(note), new String[] { "search_key", "search_type", "loginUserId" },
                        new String[] { content, searchType, SessionManager.getInstance().getUserIdString() });
            }
        }
    }

    public List<Note> getSearchHistory(String type)
    {
        // The limit text 0, 10 gives the first ten rows after sorting. With 25 saved searches of
        // one type, only the ten with the highest serch_time come back.
        return (List) this.queryList(new String[] { "loginUserId", "search_type" }, new String[] {
                SessionManager.getInstance().getUserIdString(), type }, null, null, "serch_time DESC",
                " 0, " + 10);
    }

    public void clear()
    {
        // Calls the same deleteCurrentUserData that ContactsDao.refreshContacts uses before
        // reinserting.
        this.deleteCurrentUserData();
    }
}
