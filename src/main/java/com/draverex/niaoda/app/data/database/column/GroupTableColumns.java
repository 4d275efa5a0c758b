/*
 * Names the columns of the group table, covering identity, display fields, member list, counters
 * and flags. @DbColumn marks these types: LONG for the id and create date, INT for order, type,
 * the three counts and code, BOOLEAN for the main and owner flags, and BLOB for users. Label,
 * avatar, cover, avatars and color declare no type here.
 */
package com.draverex.niaoda.app.data.database.column;

import com.draverex.niaoda.common.database.DbTable;
import com.draverex.niaoda.common.database.tool.DbColumn;
import com.draverex.niaoda.common.database.tool.DbDataType;

/**
 * Group对象所对应的表的columns，包括群组
 *
 */
public interface GroupTableColumns extends DbTable.DbColumns {

    @DbColumn(dataType = DbDataType.LONG)
    public static final String COLUMN_GROUP_ID = "group_id";

    public static final String COLUMN_DISPLAY_NAME = "display_name";

    @DbColumn(dataType = DbDataType.LONG)
    public static final String COLUMN_CREATE_DATE = "create_date";

    /**
     * users is a BLOB, so the member list is kept as encoded bytes in one cell rather than as
     * separate rows.
     */
    @DbColumn(dataType = DbDataType.BLOB)
    public static final String COLUMN_USERS = "users";

    public static final String COLUMN_LABEL = "label";

    public static final String COLUMN_AVATAR = "avatar";

    public static final String COLUMN_COVER = "cover";

    public static final String COLUMN_AVATARS = "avatars";

    public static final String COLUMN_COLOR = "color";

    /**
     * The SQL name is group_order, not order, which is an SQL keyword and would need quoting as a
     * bare column name.
     */
    @DbColumn(dataType = DbDataType.INT)
    public static final String COLUMN_ORDER = "group_order";

    @DbColumn(dataType = DbDataType.BOOLEAN)
    public static final String COLUMN_IS_MAIN = "is_main";

    @DbColumn(dataType = DbDataType.INT)
    public static final String COLUMN_TYPE = "type";

    @DbColumn(dataType = DbDataType.INT)
    public static final String COLUMN_NUM_IMAGE = "num_image";

    @DbColumn(dataType = DbDataType.INT)
    public static final String COLUMN_NUM_POST = "num_post";

    @DbColumn(dataType = DbDataType.INT)
    public static final String COLUMN_NUM_MEMBER = "num_member";

    @DbColumn(dataType = DbDataType.INT)
    public static final String COLUMN_CODE = "code";

    @DbColumn(dataType = DbDataType.BOOLEAN)
    public static final String COLUMN_IS_OWNER = "is_owner";
}
