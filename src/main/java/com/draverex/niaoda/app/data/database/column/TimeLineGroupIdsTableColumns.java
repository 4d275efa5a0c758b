package com.draverex.niaoda.app.data.database.column;

import com.draverex.niaoda.common.database.DbTable;
import com.draverex.niaoda.common.database.tool.DbColumn;
import com.draverex.niaoda.common.database.tool.DbDataType;

/**
 * 存放动态信息与组信息的映射表columns。<br/>
 * 
 */
public interface TimeLineGroupIdsTableColumns extends DbTable.DbColumns {

	/**
	 * 动态ID
	 */
	@DbColumn(dataType = DbDataType.LONG)
	public static final String COLUMN_TIMELINE_ID = "timeline_id";
	/**
	 * 组ID
	 */
	@DbColumn(dataType = DbDataType.LONG)
	public static final String COLUMN_GROUP_ID = "group_id";

}
