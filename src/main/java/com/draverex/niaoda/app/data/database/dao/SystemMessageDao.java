/*
 * Stores system messages per logged-in user in the system_message table and builds the per-type
 * summary shown as message categories. toContentValues and messageFromCursor mirror each other
 * column by column, with the sender summary kept as an IdCodec blob. getCategories joins messages
 * with ConfigTable rows whose key equals the message type to get an unread count for each type.
 * getMessages pages through one type 20 rows at a time, and getLatestId reports the highest stored
 * id.
 */
package com.draverex.niaoda.app.data.database.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.database.column.SystemMessageColumns;
import com.draverex.niaoda.app.data.model.SystemMessage;
import com.draverex.niaoda.app.data.model.SystemMessageCategory;
import com.draverex.niaoda.app.data.model.UserSummary;
import com.draverex.niaoda.common.database.DbTable;
import com.draverex.niaoda.common.database.tool.DbSchemaUtils;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.util.IdCodec;

import java.util.ArrayList;
import java.util.List;

public class SystemMessageDao extends DbTable<Object, SystemMessageColumns>
{
    /**
     * Created on the first getInstance call rather than when the class loads.
     */
    private static SystemMessageDao ins;

    /**
     * Private, so getInstance is the only way to obtain the DAO.
     */
    private SystemMessageDao()
    {

    }

    public static SystemMessageDao getInstance()
    {
        if (ins == null)
        {
            ins = new SystemMessageDao();
        }
        return ins;
    }
    
    @Override
    protected String getTableName()
    {
        return "system_message";
    }

    @Override
    protected ContentValues toValues(Object data)
    {
        return this.toContentValues((SystemMessage) data);
    }

    @Override
    protected Object fromCursor(Cursor cursor)
    {
        return this.messageFromCursor(cursor);
    }

    protected ContentValues toContentValues(SystemMessage m)
    {
        ContentValues values = new ContentValues();

        // loginUserId comes from the session, and getCategories, getLatestId and getMessages all
        // filter on it.
        values.put("loginUserId", SessionManager.getInstance().getUserIdString());
        values.put("content", m.getContent());
        values.put("create_date", m.getCreateDate());
        values.put("id", m.getId());
        values.put("image", m.getImg());
        values.put("title", m.getTitle());
        values.put("type", m.getType());
        values.put("url", m.getUrl());
        values.put("relative_id", m.getRelativeId());
        values.put("token", m.getToken());
        values.put("user_id", m.getUserId());
        // The user summary is stored as a blob. messageFromCursor reads it back with
        // IdCodec.decode as a UserSummary.
        values.put("user", IdCodec.encode(m.getUser()));
        return values;
    }

    protected SystemMessage messageFromCursor(Cursor cursor)
    {
        // A null cursor gives a null message instead of an exception, and getCategories checks for
        // this before using the result.
        SystemMessage m = null;

        if (cursor != null)
        {
            m = new SystemMessage();

            int index = cursor.getColumnIndex("id");
            if (index != -1)
            {
                m.setId(cursor.getLong(index));
            }

            index = cursor.getColumnIndex("content");
            if (index != -1)
            {
                m.setContent(cursor.getString(index));
            }

            index = cursor.getColumnIndex("title");
            if (index != -1)
            {
                m.setTitle(cursor.getString(index));
            }

            index = cursor.getColumnIndex("image");
            if (index != -1)
            {
                m.setImg(cursor.getString(index));
            }

            index = cursor.getColumnIndex("relative_id");
            if (index != -1)
            {
                m.setRelativeId(cursor.getLong(index));
            }

            index = cursor.getColumnIndex("token");
            if (index != -1)
            {
                m.setToken(cursor.getString(index));
            }

            index = cursor.getColumnIndex("url");
            if (index != -1)
            {
                m.setUrl(cursor.getString(index));
            }

            index = cursor.getColumnIndex("type");
            if (index != -1)
            {
                m.setType(cursor.getString(index));
            }

            index = cursor.getColumnIndex("user_id");
            if (index != -1)
            {
                m.setUserId(cursor.getLong(index));
            }

            index = cursor.getColumnIndex("create_date");
            if (index != -1)
            {
                m.setCreateDate(cursor.getString(index));
            }

            index = cursor.getColumnIndex("user");
            if (index != -1)
            {
                m.setUser((UserSummary) IdCodec.decode(cursor.getBlob(index)));
            }
        }

        return m;
    }

    public List<SystemMessageCategory> getCategories()
    {
        List<SystemMessageCategory> messages = new ArrayList<SystemMessageCategory>();
        
        try
        {
            // The inner query lists the user's messages in ascending id order, each joined with
            // the ConfigTable row of the same user whose key equals the message type. The outer
            // group by type then yields one row per type, and whichever row SQLite returns for a
            // group becomes the category's message.
            String sql = "select * from (";
            sql += "select " + DbSchemaUtils.qualifyColumns("s", "id", "content", "create_date", "image", "relative_id", "title", "token", "type", "url", "user");
            sql += ",c.value from " + this.getTableName() + " AS s left join " + ConfigTable.getInstance().getTableName() + " as c on c.key = s.type AND s.loginUserId = c.loginUserId";
            sql += " where s.loginUserId = " + SessionManager.getInstance().getUserIdString() + " order by id ASC) as t group by type";
    
            Cursor cursor = this.getReadableDb().rawQuery(sql, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        SystemMessageCategory c = new SystemMessageCategory();
    
                        // The cursor also carries the joined value column, which messageFromCursor
                        // ignores and which is read below.
                        SystemMessage m = this.messageFromCursor(cursor);
                        if (m != null)
                        {
                            c.setLatestMsg(m);
                            c.setType(m.getType());
                        }

                        int index = cursor.getColumnIndex("value");
                        if (index != -1)
                        {
                            // Tracing the cases: stored text 3 gives 3, and the text null gives 0
                            // directly. SQL NULL from the left join, when no config row exists,
                            // makes getString return null. Integer.valueOf then throws, and the
                            // catch sets 0 with a warning, just as it does for text like abc.
                            String value = cursor.getString(index);

                            try
                            {
                                if ("null".equals(value))
                                {
                                    c.setUnreadCount(0);
                                }
                                else
                                {
                                    c.setUnreadCount(Integer.valueOf(value));
                                }
                            }
                            catch (Exception e)
                            {
                                c.setUnreadCount(0);
    
                                Logger.warn("Cannot convert " + value + " to integer when get the unread count of system message type" + c.getType(), e);
                            }
                        }
                        else
                        {
                            // A cursor without a value column also counts as zero unread.
                            c.setUnreadCount(0);
                        }
    
                        messages.add(c);
                    }
                    while (cursor.moveToNext());
                }
    
                cursor.close();
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and the categories built before it are still returned, so the
            // list may be partial or empty.
            Logger.info("Error occurred while get data from table:" + this.getTableName(), e);
        }
        
        return messages;
    }

    /**
     * 获取数据库中存储的最新的消息的id
     * @return id
     */
    public long getLatestId()
    {
        // Sorts by id descending with limit 1, so the first row holds the highest id. A return
        // value of 0 means no message is stored.
        SystemMessage m = (SystemMessage) this.queryFirst(new String[] { "id" }, "loginUserId",
                SessionManager.getInstance().getUserIdString(), null, null, "id DESC", "1");
        if (m != null)
        {
            return m.getId();
        }
        else
        {
            return 0;
        }
    }

    public List<SystemMessage> getMessages(String type, int offset)
    {
        // Negative offsets are clamped to 0. An offset of 40 becomes the limit text 40,20, which
        // selects the 41st to 60th newest messages of that type.
        if (offset < 0)
        {
            offset = 0;
        }

        return (List) this.queryList(new String[] { "type", "loginUserId" }, new String[] {
                type, SessionManager.getInstance().getUserIdString() }, null, null, "id DESC", offset + "," + 20);
    }
}
