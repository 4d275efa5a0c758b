/*
 * Maps Group objects to rows of the groups table and back, and serves group reads and writes
 * scoped to the logged-in user. Field mapping is split in two: toBaseContentValues covers the
 * descriptive columns, and the Group overload of toContentValues adds the key columns loginUserId
 * and group_id on top. Inserts through toValues get the full set. updateGroup writes only the base
 * set, so the columns it matches on are never rewritten. groupFromCursor is also used by
 * TimelineGroupDao on a join that selects only a few group columns.
 */
package com.draverex.niaoda.app.data.database.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.database.column.GroupTableColumns;
import com.draverex.niaoda.app.data.model.Group;
import com.draverex.niaoda.common.database.DbTable;
import com.draverex.niaoda.common.util.DateUtils;
import com.draverex.niaoda.common.util.IdCodec;

import java.util.List;

public class GroupDao extends DbTable<Object, GroupTableColumns>
{

    private static GroupDao ins = new GroupDao();

    public static GroupDao getInstance()
    {
        return ins;
    }

    @Override
    protected String getTableName()
    {
        return "groups";
    }
    
  
    
    @Override
    protected ContentValues toValues(Object data)
    {
        // The cast makes Java pick the Group overload below rather than the Object override, so
        // inserted rows carry loginUserId and group_id.
        return this.toContentValues((Group)data);
    }


    @Override
    protected Object fromCursor(Cursor cursor)
    {
        return this.groupFromCursor(cursor);
    }


    /**
     * Returns only the base columns, without loginUserId and group_id.
     */
    @Override
    protected ContentValues toContentValues(Object data)
    {
        return toBaseContentValues((Group)data);
    }


    protected ContentValues toContentValues(Group g)
    {
        ContentValues values = toBaseContentValues(g);
        values.put("loginUserId", SessionManager.getInstance().getUserIdString());
        values.put("group_id", g.getId());
        
        return values;
    }
    
    protected ContentValues toBaseContentValues(Group g)
    {
        ContentValues values = new ContentValues();

        values.put("avatar", g.getAvatar());
        values.put("code", g.getCode());
        values.put("cover", g.getCover());
        // The date text is parsed with this pattern, and groupFromCursor reads the column back as
        // a long and formats it with the same pattern. A change to the pattern here must be
        // mirrored there.
        values.put("create_date", DateUtils.parseDate(g.getCreateDate(), "yyyy-MM-dd HH:mm:ss"));
        values.put("display_name", g.getDisplayName());
        // Booleans are stored as 1 or 0. groupFromCursor treats only 1 as true, so any other
        // stored value reads as false.
        values.put("is_main", g.isMain() ? 1 : 0);
        values.put("is_owner", g.isOwner() ? 1 : 0);

        values.put("num_member", g.getNumMember());
        values.put("num_image", g.getNumImage());
        values.put("type", g.getType());
        values.put("group_order", g.getOrder());
        values.put("label", g.getLabel());
        
        values.put("color", g.getColor());
        
        // Stored as a blob. groupFromCursor reads it back with IdCodec.decode as a List, so
        // both sides must use the same encoding.
        values.put("users", g.getUsersAsBytes());

        values.put("avatars", g.getAvatars());
        values.put("num_post", g.getNumPost());
        
        return values;
    }

    protected Group groupFromCursor(Cursor cursor)
    {
        // Every column is optional. TimelineGroupDao passes a cursor with only group_id,
        // display_name, label, color and avatars, and the remaining fields then keep the Group
        // defaults.
        int index = -1;

        Group g = new Group();

        index = cursor.getColumnIndex("group_id");
        if (index != -1)
        {
            g.setId(cursor.getLong(index));
        }
        
        index = cursor.getColumnIndex("label");
        if (index != -1)
        {
            g.setLabel(cursor.getString(index));
        }
        
        index = cursor.getColumnIndex("group_order");
        if (index != -1)
        {
            g.setOrder(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("code");
        if (index != -1)
        {
            g.setCode(cursor.getString(index));
        }

        index = cursor.getColumnIndex("create_date");
        if (index != -1)
        {
            g.setCreateDate(DateUtils.format("yyyy-MM-dd HH:mm:ss", cursor.getLong(index)));
        }

        index = cursor.getColumnIndex("is_main");
        if (index != -1)
        {
            g.setIsMain(cursor.getInt(index) == 1);
        }

        index = cursor.getColumnIndex("is_owner");
        if (index != -1)
        {
            g.setIsOwner(cursor.getInt(index) == 1);
        }

        index = cursor.getColumnIndex("cover");
        if (index != -1)
        {
            g.setCover(cursor.getString(index));
        }

        index = cursor.getColumnIndex("avatar");
        if (index != -1)
        {
            g.setAvatar(cursor.getString(index));
        }

        index = cursor.getColumnIndex("display_name");
        if (index != -1)
        {
            g.setDisplayName(cursor.getString(index));
        }

        index = cursor.getColumnIndex("num_image");
        if (index != -1)
        {
            g.setNumImage(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("num_member");
        if (index != -1)
        {
            g.setNumMember(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("type");
        if (index != -1)
        {
            g.setType(cursor.getInt(index));
        }
        
        index = cursor.getColumnIndex("color");
        if (index != -1)
        {
            g.setColor(cursor.getString(index));
        }

        index = cursor.getColumnIndex("avatars");
        if (index != -1)
        {
            g.setAvatars(cursor.getString(index));
        }
        
        index = cursor.getColumnIndex("users");
        if (index != -1)
        {
            List users = (List)IdCodec.decode(cursor.getBlob(index));
            g.setUsers(users);
        }

        index = cursor.getColumnIndex("num_post");
        if (index != -1)
        {
            g.setNumPost(cursor.getInt(index));
        }
        
        return g;
    }


    public List<Group> getGroups()
    {
        // Returns rows of the current user ordered by type ascending, then by create_date newest
        // first within each type.
        return (List) this.queryList("loginUserId", SessionManager.getInstance().getUserIdString(), null, null,
                "type ASC, create_date DESC ", null);
    }

    /**
     * 获取当前用户自己创建的group的id
     */
    public long getOwnedGroupId()
    {
        // Returns -1 when the user has no row with type 1 and is_owner 1. When several such rows
        // exist, the first one the cursor yields wins.
        long gid = -1;
        Cursor c = this
                .getReadableDb()
                .query(getTableName(), new String[] { "group_id" },
                        "loginUserId=? And type=? And is_owner=?",
                        new String[] { SessionManager.getInstance().getUserIdString(), "1", "1" }, null, null, null);
        if (c != null && c.moveToFirst())
        {
            int index = c.getColumnIndex("group_id");
            if (index != -1)
            {
                gid = c.getLong(index);
            }
        }

        return gid;
    }

    /**
     * 更新group的信息
     */
    public int updateGroup(Group g)
    {
        // Returns the count from update, with the group's id picking the row. Since the base
        // values lack group_id and loginUserId, those columns keep their stored values.
        return this.update(toBaseContentValues(g), new String[] { "loginUserId", "group_id" }, new String[] {
                SessionManager.getInstance().getUserIdString(), g.getId() + "" });
    }

    public boolean deleteGroup(long groupId)
    {
        // Removes the row matching both the login and this group id; for example, 7 becomes the
        // argument string 7.
        return this.deleteMatching(new String[] { "loginUserId", "group_id" }, new String[] {
                SessionManager.getInstance().getUserIdString(), groupId + "" });
    }
    
    /**
     * 更新group的标签
     */
    public void updateLabel(long gid, String label)
    {        
        ContentValues values = new ContentValues();
        // Only label changes. The match columns come in the order group_id, loginUserId, and the
        // values array follows the same order.
        values.put("label", label);
        
        this.update(values, new String[] { "group_id", "loginUserId" },
                new String[] { gid + "", SessionManager.getInstance().getUserIdString() });
    }
}
