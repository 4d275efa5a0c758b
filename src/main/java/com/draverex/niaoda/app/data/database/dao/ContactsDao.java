/*
 * Maps contact entities to rows of the friends table and back, and serves friend queries for
 * whoever the session marks as logged in. Every write stamps loginUserId from SessionManager, and
 * every query, update and delete filters on it, so rows of several users can share the table.
 * toValues and fromCursor are the hooks DbTable calls, and they hand off to toContentValues and
 * contactFromCursor. A friend is confirmed when status and status2 are both 1 and pending when
 * status2 is 0. acceptFriend sets status2 to 1, which moves the row from one list to the other,
 * and refreshContacts replaces the whole list inside one transaction.
 */
package com.draverex.niaoda.app.data.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.database.column.FriendTableColumns;
import com.draverex.niaoda.app.data.model.ContactsEntity;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.database.DbTable;
import com.draverex.niaoda.common.util.PinyinHelper;
import com.draverex.niaoda.common.util.StringUtils;

import java.util.List;
import java.util.Locale;

public class ContactsDao extends DbTable<Object, FriendTableColumns>
{

    /**
     * Created eagerly when the class loads, so getInstance always returns this one object.
     */
    private static ContactsDao ins = new ContactsDao();

    public static ContactsDao getInstance()
    {
        return ins;
    }

    @Override
    protected String getTableName()
    {
        return "friends";
    }
    
    
    @Override
    protected ContentValues toValues(Object data)
    {
        return this.toContentValues((ContactsEntity)data);
    }


    @Override
    protected Object fromCursor(Cursor cursor)
    {
        return this.contactFromCursor(cursor);
    }


    protected ContentValues toContentValues(ContactsEntity e)
    {
        // Stays null when e is null, so the caller gets null values rather than an exception.
        ContentValues values = null;
        if (e != null)
        {
            values = new ContentValues();

            // The owner comes from the session at write time, not from the entity, so the same
            // entity saved under another login lands in that user's rows.
            values.put("loginUserId", SessionManager.getInstance().getUserIdString());
            values.put("fid", e.getFid());
            values.put("display_name", e.getDisplayName());
            values.put("label", e.getLabel());
            values.put("avatar", e.getAvatar());
            values.put("gender", e.getGender());
            values.put("status", e.getStatus());
            values.put("status2", e.getStatus2());
            values.put("pinyin", e.getPingyin());
            values.put("intro", e.getIntro());
            values.put("message", e.getMessage());
        }

        return values;
    }

    protected ContactsEntity contactFromCursor(Cursor cursor)
    {
        // Each column is read only when the cursor has it, since getColumnIndex gives -1
        // otherwise. A query with a narrower projection therefore leaves the missing fields at the
        // entity's defaults.
        ContactsEntity entity = new ContactsEntity();

        int index = cursor.getColumnIndex("fid");
        if (index != -1)
        {
            entity.setFid(cursor.getLong(index));
        }

        index = cursor.getColumnIndex("display_name");
        if (index != -1)
        {
            entity.setDisplayName(cursor.getString(index));
        }

        index = cursor.getColumnIndex("label");
        if (index != -1)
        {
            entity.setLabel(cursor.getString(index));
        }

        index = cursor.getColumnIndex("avatar");
        if (index != -1)
        {
            entity.setAvatar(cursor.getString(index));
        }

        index = cursor.getColumnIndex("gender");
        if (index != -1)
        {
            entity.setGender(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("status");
        if (index != -1)
        {
            entity.setStatus(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("status2");
        if (index != -1)
        {
            entity.setStatus2(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("pinyin");
        if (index != -1)
        {
            entity.setPingyin(cursor.getString(index));
        }

        index = cursor.getColumnIndex("intro");
        if (index != -1)
        {
            entity.setIntro(cursor.getString(index));
        }

        index = cursor.getColumnIndex("message");
        if (index != -1)
        {
            entity.setMessage(cursor.getString(index));
        }

        return entity;
    }

    /**
     * 获取已经确认的朋友
     */
    public List<ContactsEntity> getConfirmedFriends()
    {
        // Returns rows of the current user with status 1 and status2 1, sorted by the pinyin key
        // that fillPinyinAndInsert builds.
        return (List) this.queryList(new String[] { "loginUserId", "status",
                "status2" }, new String[] { SessionManager.getInstance().getUserIdString(),
                String.valueOf(1), String.valueOf(1) }, null, null, "pinyin ASC ", null);
    }

    /**
     * 获取待确认的朋友
     */
    public List<ContactsEntity> getUnconfirmedFriends()
    {
        return (List) this.queryList(new String[] { "loginUserId", "status",
                "status2" }, new String[] { SessionManager.getInstance().getUserIdString(),
                String.valueOf(1), String.valueOf(0) }, null, null, "pinyin ASC ", null);
    }

    /**
     * 利用传入的联系人刷新数据库中的联系人
     * @param refreshContacts 新的联系人
     */
    public void refreshContacts(List<ContactsEntity> refreshContacts)
    {
        final SQLiteDatabase db = this.getWritableDb();

        // If any step throws, setTransactionSuccessful is skipped and endTransaction closes the
        // transaction without committing. The exception is only logged, so the caller cannot tell
        // a failed refresh from a successful one.
        try
        {
            db.beginTransaction();
            deleteCurrentUserData();

            fillPinyinAndInsert(refreshContacts);

            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Logger.info("Refresh contacts list in database error.", e);
        }
        finally
        {
            db.endTransaction();
        }
    }
    
    private void fillPinyinAndInsert(List<ContactsEntity> contacts)
    {
        if (contacts == null || contacts.isEmpty())
        {
            return;
        }
        
        PinyinHelper python = PinyinHelper.getInstance();
        for (ContactsEntity f : contacts)
        {
            // Builds the sort key from the entity's name, not its display name, and writes it back
            // into each passed entity. For example, a key of 3abc becomes #3abc, an empty key
            // becomes #, and Zhang becomes zhang. With pinyin ASC ordering, # sorts before any
            // lowercase letter, so names without a leading letter come first. Lowercasing keeps Z
            // and z together.
            String pinyin = python.toPinyin(StringUtils.nullToEmpty(f.getName()));
            if (!StringUtils.isEmpty(pinyin))
            {
                if (!StringUtils.isLetter(pinyin.charAt(0)))
                {
                    pinyin = "#" + pinyin;
                }
            }
            else
            {
                pinyin = "#";
            }
            f.setPingyin(pinyin.toLowerCase(Locale.US));

            this.insert(f);
        }
    }

    public boolean deleteFriend(long fid)
    {
        // Matches on both the login and the friend id. The long is turned into text, so 42 becomes
        // the string 42 used as the argument.
        return this.deleteMatching(new String[] { "loginUserId",
                "fid" }, new String[] { SessionManager.getInstance().getUserIdString(),
                "" + fid });
    }

    /**
     * 
     * 确认好友
     * @param fid
     */
    public void acceptFriend(long fid)
    {
        ContentValues values = new ContentValues();
        // Only status2 changes and status keeps its stored value, so the row appears as confirmed
        // only if its status is already 1.
        values.put("status2", 1);

        this.update(values, new String[] { "loginUserId", "fid" },
                new String[] { SessionManager.getInstance().getUserIdString(), "" + fid });
    }
    
    public void updateLabel(String fid, String label)
    {
        ContentValues values = new ContentValues();
        values.put("label", label);

        this.update(values, new String[] { "loginUserId", "fid" },
                new String[] { SessionManager.getInstance().getUserIdString(), "" + fid });
    }

    public ContactsEntity getFriend(long fid)
    {
        return (ContactsEntity)this.queryFirst(new String[] { "loginUserId", "fid" },
                new String[] { SessionManager.getInstance().getUserIdString(), "" + fid }, null, null, null, null);
    }
}
