/*
 * Names the columns of the table holding contacts and relation entries. TimelineTable left-joins
 * this table to fill in an author's display name, label and avatar. fid is the join key, matched
 * against a post's author_id under the same loginUserId.
 */
package com.draverex.niaoda.app.data.database.column;

import com.draverex.niaoda.common.database.DbTable;
import com.draverex.niaoda.common.database.tool.DbColumn;
import com.draverex.niaoda.common.database.tool.DbDataType;

/**
 * 关注或粉丝或关系对象所对应的表的columns定义
 *
 */
public interface FriendTableColumns extends DbTable.DbColumns {

    /**
     * Keep this LONG: TimelineTable compares it with author_id and reads it back with getLong.
     */
    @DbColumn(dataType = DbDataType.LONG)
    public static final String COLUMN_FID = "fid";

    @DbColumn(dataType = DbDataType.INT)
    public static final String COLUMN_STATUS = "status";

    @DbColumn(dataType = DbDataType.INT)
    public static final String COLUMN_STATUS2 = "status2";

    public static final String COLUMN_PINYIN = "pinyin";

    public static final String COLUMN_DISPLAY_NAME = "display_name";

    public static final String COLUMN_LABEL = "label";

    public static final String COLUMN_AVATAR = "avatar";

    public static final String COLUMN_MESSAGE = "message";

    @DbColumn(dataType = DbDataType.INT)
    public static final String COLUMN_GENDER = "gender";

    public static final String COLUMN_INTRO = "intro";

}
