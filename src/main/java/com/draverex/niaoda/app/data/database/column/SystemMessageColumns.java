/*
 * Names the columns of the system message table. The message id, relative id and user id are
 * declared LONG, and user is a BLOB. Type, title, create date, content, image, url and token
 * declare no type here.
 */
package com.draverex.niaoda.app.data.database.column;

import com.draverex.niaoda.common.database.DbTable;
import com.draverex.niaoda.common.database.tool.DbColumn;
import com.draverex.niaoda.common.database.tool.DbDataType;

/**
 * 系统消息表数据库columns定义
 *
 */
public interface SystemMessageColumns extends DbTable.DbColumns {

    /**
     * The message id
     */
    @DbColumn(dataType = DbDataType.LONG)
    public static final String COLUMN_ID = "id";

    public static final String COLUMN_TYPE = "type";

    public static final String COLUMN_TITLE = "title";

    public static final String COLUMN_CREATE_DATE = "create_date";

    public static final String COLUMN_CONTENT = "content";

    public static final String COLUMN_IMAGE = "image";

    @DbColumn(dataType = DbDataType.LONG)
    public static final String COLUMN_RELATIVE_ID = "relative_id";

    @DbColumn(dataType = DbDataType.BLOB)
    public static final String COLUMN_USER = "user";

    public static final String COLUMN_URL = "url";

    public static final String COLUMN_TOKEN = "token";

    @DbColumn(dataType = DbDataType.LONG)
    public static final String COLUMN_USER_ID = "user_id";


}
