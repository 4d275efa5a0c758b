/*
 * Names the columns of the search history table: the searched text, its kind, and a LONG search
 * time whose SQL name is serch_time as written.
 */
package com.draverex.niaoda.app.data.database.column;

import com.draverex.niaoda.common.database.DbTable;
import com.draverex.niaoda.common.database.tool.DbColumn;
import com.draverex.niaoda.common.database.tool.DbDataType;

/**
 * 搜索历史对应的表的columns描述
 *
 */
public interface SearchHistoryColumns extends DbTable.DbColumns {

    public static final String COLUMN_SEARCH_KEY = "search_key";

    public static final String COLUMN_SEARCH_TYPE = "search_type";

    @DbColumn(dataType = DbDataType.LONG)
    public static final String COLUMN_SEARCH_TIME = "serch_time";
}
