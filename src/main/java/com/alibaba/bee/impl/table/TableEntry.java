package com.alibaba.bee.impl.table;

/**
 * Marks a class that describes a table through @DBTable and @DBColumn (see BaseTableEntry).
 */
public interface TableEntry {
}
