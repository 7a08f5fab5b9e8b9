package com.alibaba.bee.impl.table;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A column of a TableEntry's table. Columns come in ascending sort after the primary key; a
 * column added to an existing table needs the highest sort. Index names are "name" or "name:seq",
 * seq giving the column's place in an index over several columns.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DBColumn {

    String name();

    int sort();

    boolean nullable() default true;

    /** empty for no DEFAULT */
    String defaultValue() default "";

    String[] indexName() default {};

    String[] uniqueIndexName() default {};

    boolean primaryKey() default false;
}
