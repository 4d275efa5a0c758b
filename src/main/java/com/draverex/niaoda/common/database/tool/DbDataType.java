package com.draverex.niaoda.common.database.tool;

/**
 * The supported SQLITE type.
 */
public enum DbDataType {
    /**
     * Only INT is renamed, to INTEGER, when mapped to an SQL type.
     */
    INT, LONG, DOUBLE, TEXT, BLOB, BOOLEAN
}
