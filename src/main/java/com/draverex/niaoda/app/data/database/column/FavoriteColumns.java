/*
 * Names the columns of the favorites table. Type and the three ids are declared INT. Title,
 * content, image, date, display name, avatar and token declare no type here.
 */
package com.draverex.niaoda.app.data.database.column;

import com.draverex.niaoda.common.database.DbTable;
import com.draverex.niaoda.common.database.tool.DbColumn;
import com.draverex.niaoda.common.database.tool.DbDataType;

/**
 * 收藏相关表的Columns定义
 *
 */
public interface FavoriteColumns extends DbTable.DbColumns {

    @DbColumn(dataType = DbDataType.INT)
    public static final String TYPE_COLUMN = "type";

    /**
     * The constant is COLLECTION_ID_COLUMN but the SQL column is favorite_id, and queries must use
     * that value.
     */
    @DbColumn(dataType = DbDataType.INT)
    public static final String COLLECTION_ID_COLUMN = "favorite_id";

    @DbColumn(dataType = DbDataType.INT)
    public static final String RELATIVE_ID_COLUMN = "relative_id";

    @DbColumn(dataType = DbDataType.INT)
    public static final String AUTHOR_ID_COLUMN = "author_id";

    public static final String TITLE_COLUMN = "title";

    public static final String CONTENT_COLUMN = "content";

    public static final String IMAGE_COLUMN = "img";

    public static final String DATE_COLUMN = "create_date";

    public static final String DISPLAY_NAME_COLUMN = "display_name";

    public static final String AVATAR = "avatar";

    public static final String TOKEN_COLUMN = "token";
}
