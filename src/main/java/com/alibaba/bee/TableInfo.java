package com.alibaba.bee;

import com.alibaba.bee.impl.table.DBColumn;
import com.alibaba.bee.impl.table.DBTable;
import com.alibaba.bee.impl.table.TableEntry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The table a TableEntry class describes: its @DBTable name and its @DBColumn fields, superclass
 * first. Columns are in the order the DAOs read cursors by index: the primary key (_id, from
 * BaseTableEntry) first, then by ascending sort.
 */
public class TableInfo<T extends TableEntry> {

    private final String tableName;
    private final ColumnInfo[] columns;
    private final String[] columnNames;

    private TableInfo(String tableName, ColumnInfo[] columns) {
        this.tableName = tableName;
        this.columns = columns;
        this.columnNames = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            columnNames[i] = columns[i].name;
        }
    }

    /**
     * Null when the class has no @DBTable, no @DBColumn field, or a column field of a type that
     * has no column type.
     */
    public static <T extends TableEntry> TableInfo<T> fromClass(Class<T> clazz) {
        DBTable table = clazz.getAnnotation(DBTable.class);
        if (table == null) {
            return null;
        }
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            List<ColumnInfo> declared = new ArrayList<ColumnInfo>();
            for (Field field : c.getDeclaredFields()) {
                DBColumn column = field.getAnnotation(DBColumn.class);
                if (column != null) {
                    ColumnInfo info = ColumnInfo.fromField(field, column);
                    if (info == null) {
                        return null;
                    }
                    declared.add(info);
                }
            }
            columns.addAll(0, declared);
        }
        if (columns.isEmpty()) {
            return null;
        }
        Collections.sort(columns, new Comparator<ColumnInfo>() {
            @Override
            public int compare(ColumnInfo lhs, ColumnInfo rhs) {
                if (lhs.primaryKey != rhs.primaryKey) {
                    return lhs.primaryKey ? -1 : 1;
                }
                return lhs.sort - rhs.sort;
            }
        });
        return new TableInfo<T>(table.name(), columns.toArray(new ColumnInfo[columns.size()]));
    }

    public String getTableName() {
        return tableName;
    }

    public ColumnInfo[] getColumns() {
        return columns;
    }

    public String[] getColumnNames() {
        return columnNames;
    }
}
