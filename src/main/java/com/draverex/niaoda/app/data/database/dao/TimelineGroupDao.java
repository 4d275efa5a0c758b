/*
 * Keeps a many-to-many link between timelines and groups in the timeline_group table, with one row
 * per timeline and group pair for the logged-in user. saveGroupIds writes the links through a
 * database handle the caller passes in, so the rows become part of whatever transaction the caller
 * has open. getGroups joins the links back to the groups table and builds Group objects with
 * GroupDao.groupFromCursor.
 */
package com.draverex.niaoda.app.data.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draverex.niaoda.app.data.database.column.TimeLineGroupIdsTableColumns;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.model.Group;
import com.draverex.niaoda.common.database.DbTable;
import com.draverex.niaoda.common.database.tool.DbSchemaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 为了一个timeline在同时会属于多个group。设置该表来维护此一对多的关系。
 *
 */
public class TimelineGroupDao extends DbTable<Object, TimeLineGroupIdsTableColumns>
{
    private static TimelineGroupDao ins = new TimelineGroupDao();


    public static TimelineGroupDao getInstance()
    {
        return ins;
    }

    @Override
    protected String getTableName()
    {
        return "timeline_group";
    }
    
    /**
     * Both mappings return null. This table is written and read only through saveGroupIds and
     * getGroups.
     */
    @Override
    protected ContentValues toValues(Object data)
    {
        return null;
    }
    
    @Override
    protected Object fromCursor(Cursor cursor)
    {
        return null;
    }

    /**
     * 给定一个timeline的id及其所属的group的集合，将此timeline和所有的group建立关系，插入数据库中。
     * @param db
     * @param timelineId
     * @param groupIds
     */
    public void saveGroupIds(SQLiteDatabase db, long timelineId, List<Long> groupIds)
    {
        // One ContentValues is reused for every pair and cleared after each insert, so no value
        // from one row carries into the next. For example, timeline 5 with groups 2 and 9 yields
        // two rows, (5, 2) and (5, 9).
        ContentValues tgValue = new ContentValues();
        for (Long groupId : groupIds)
        {
            tgValue.put("loginUserId", SessionManager.getInstance().getUserIdString());
            tgValue.put("timeline_id", timelineId);
            tgValue.put("group_id", groupId);

            db.insert(this.getTableName(), null, tgValue);
            
            tgValue.clear();
        }
    }

    /**
     * 获取timeline对应的所有的group
     * @param timelineId
     */
    public List<Group> getGroups(long timelineId)
    {
        // Stays null when no group is linked to the timeline, so callers must handle null rather
        // than an empty list.
        List<Group> groups = null;
        
        String sql = "SELECT ";
        sql += DbSchemaUtils.qualifyColumns("g", 
                "group_id",
                "display_name",
                "label",
                "color",
                "avatars");
                
        // Only the five group columns above are selected, so the Group objects come back with just
        // id, display name, label, color and avatars set.
        sql += " from " + this.getTableName() + " AS tg join ";
        sql += GroupDao.getInstance().getTableName() + " AS g on g.group_id=tg.group_id";
        sql += " AND tg.timeline_id=" + timelineId;

        Cursor cursor = this.getReadableDb().rawQuery(sql, null);

        if (cursor != null)
        {
            GroupDao dao = GroupDao.getInstance();
            
            if (cursor.moveToFirst())
            {
                groups = new ArrayList<Group>();
                
                do
                {
                    groups.add((Group)dao.groupFromCursor(cursor));
                }
                while (cursor.moveToNext());
            }

            cursor.close();
        }

        return groups;
    }
}
