/*
 * Names the two columns of a key–value config table: a lookup key and its stored value.
 */
package com.draverex.niaoda.app.data.database.column;

import com.draverex.niaoda.common.database.DbTable;

/**
 * config database fields
 *
 */
public interface ConfigTableColumns extends DbTable.DbColumns {

    public static final String COLUMN_KEY = "key";

    public static final String COLUMN_CONTENT = "value";
}
