/*
 * Names the columns of the article table as string constants, on top of the shared column set
 * inherited from DbTable.DbColumns. Constants marked with @DbColumn declare a storage type to the
 * schema tooling (LONG, INT, DOUBLE or BLOB). Unmarked ones, such as content, title, video and
 * location, declare no type here. SQL uses the string value, not the constant name, so changing a
 * value changes the column name.
 */
package com.draverex.niaoda.app.data.database.column;

import com.draverex.niaoda.common.database.DbTable;
import com.draverex.niaoda.common.database.tool.DbColumn;
import com.draverex.niaoda.common.database.tool.DbDataType;

/**
 * 文章表数据库Columns定义
 *
 */
public interface ArticleColumns extends DbTable.DbColumns {

    @DbColumn(dataType = DbDataType.LONG)
    public static final String ARTICLE_ID_COLUMN = "id";

    public static final String CONTENT_COLUMN = "content";

    @DbColumn(dataType = DbDataType.LONG)
    public static final String PUBLISH_DATE_COLUMN = "publishDate";

    @DbColumn(dataType = DbDataType.INT)
    public static final String STATUS_COLUMN = "status";

    /**
     * Markers, bound product, images, group ids and friend ids are all BLOB columns, so each holds
     * bytes that the reading and writing code must encode and decode itself.
     */
    @DbColumn(dataType = DbDataType.BLOB)
    public static final String MARKERS_COLUMN = "marks";

    @DbColumn(dataType = DbDataType.BLOB)
    public static final String BIND_PRODUCT_COLUMN = "bindProduct";

    @DbColumn(dataType = DbDataType.BLOB)
    public static final String IMAGES_COLUMN = "images";

    @DbColumn(dataType = DbDataType.DOUBLE)
    public static final String LATITUDE_COLUMN = "latitude";

    @DbColumn(dataType = DbDataType.DOUBLE)
    public static final String LONGITUDE_COLUMN = "longitude";

    @DbColumn(dataType = DbDataType.BLOB)
    public static final String GROUP_COLUMN = "groupIds";

    @DbColumn(dataType = DbDataType.BLOB)
    public static final String FRIEND_COLUMN = "frindIds";

    public static final String TITLE_COLUMN = "title";

    public static final String VIDEO_COLUMN = "video";

    public static final String AUDIO_COLUMN = "audio";

    public static final String LOCATION_COLUMN = "location";
    public static final String AUDIO_LOCAL_COLUMN = "audioLocal";
    public static final String VIDEO_LOCAL_COLUMN = "videoLocal";

    @DbColumn(dataType = DbDataType.INT)
    public static final String VIDEO_WHERE_FROM_COLUMN = "videoWhereFrom";

    @DbColumn(dataType = DbDataType.INT)
    public static final String STATE_COLUMN = "state";

    public static final String SOCIAL_TOKEN = "socialToken";

}
