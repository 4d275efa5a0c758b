/*
 * Names the columns of the timeline table that TimelineTable reads and writes. date, post_id and
 * author_id are LONG. images and users are BLOBs that TimelineTable decodes with IdCodec. is_like
 * is declared BOOLEAN, but TimelineTable writes it as 1 or 0 and reads it with getInt.
 */
package com.draverex.niaoda.app.data.database.column;

import com.draverex.niaoda.common.database.DbTable;
import com.draverex.niaoda.common.database.tool.DbColumn;
import com.draverex.niaoda.common.database.tool.DbDataType;

/**
 * Timeline对应的表的columns描述
 *
 */
public interface TimeLineColumns extends DbTable.DbColumns {

    @DbColumn(dataType = DbDataType.LONG)
    public static final String DATE_COLUMN = "date";

    @DbColumn(dataType = DbDataType.LONG)
    public static final String POST_ID_COLUMN = "post_id";

    public static final String TITLE_COLUMN = "title";

    public static final String CONTENT_COLUMN = "content";

    public static final String VIDEO_COLUMN = "video";

    public static final String AUDIO_COLUMN = "audio";

    @DbColumn(dataType = DbDataType.BLOB)
    public static final String IMAGE_COLUMN = "images";

    /**
     * author_id is matched against the contacts table's fid in TimelineTable's joins.
     */
    @DbColumn(dataType = DbDataType.LONG)
    public static final String AUTHOR_ID_COLUMN = "author_id";

    @DbColumn(dataType = DbDataType.BLOB)
    public static final String USERS_COLUMN = "users";

    public static final String SOCIAL_TOKEN_COLUMN = "social_token";

    @DbColumn(dataType = DbDataType.BOOLEAN)
    public static final String IS_LIKE_COLUMN = "is_like";
}
