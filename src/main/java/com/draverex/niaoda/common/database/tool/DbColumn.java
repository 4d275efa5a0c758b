package com.draverex.niaoda.common.database.tool;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Put an annotation before each column NAME(not value) to describe how it is
 * persisted to the database. Columns without it are stored as TEXT.
 * <br/>
 * Example:<br/>
 * <code>
 *     {@literal @}DbColumn(primaryKey = true)
 *     public static final String COL_ID = "id";
 *     {@literal @}DbColumn(primaryKey = false, dataType = DbDataType.TEXT)
 *     public static final String COL_TITLE = "title";
 * </code>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DbColumn {
    /**
     * Determine whether the property is likely to use generated value as its primary key or not.
     *
     * @return <code>true</code> to use the generated value, else <code>false</code>.
     */
    boolean generatedId() default false;

    /**
     * Maybe the developer wants the column as the primary key
     *
     * @return <code>true</code> is the primary key, else <code>false</code>
     */
    boolean primaryKey() default false;

    /**
     * The most appropriate type of corresponding database column.
     *
     * @return the column type
     * @see DbDataType
     */
    DbDataType dataType() default DbDataType.TEXT;

}
