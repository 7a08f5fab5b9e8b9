package com.alibaba.bee.impl.table;

import android.database.Cursor;

import com.alibaba.bee.ColumnInfo;
import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.SQLiteStatement;

/**
 * Base of the table entries: the _id primary key, and the copying of the @DBColumn fields to a
 * statement and from a cursor.
 */
public abstract class BaseTableEntry implements TableEntry {

    @DBColumn(name = "_id", primaryKey = true, sort = 0)
    public long _id;

    /**
     * Binds the columns other than the primary key, in column order, to parameters 1..n, as the
     * INSERT and REPLACE statements of DatabaseUtils list them.
     */
    public void bindArgs(SQLiteStatement statement) {
        int index = 1;
        for (ColumnInfo column : DatabaseUtils.getTableInfo(getClass()).getColumns()) {
            if (!column.primaryKey) {
                column.bind(this, statement, index++);
            }
        }
    }

    /**
     * Sets each field whose column the cursor holds, found by column name.
     */
    public void fillWithCursor(Cursor cursor) {
        for (ColumnInfo column : DatabaseUtils.getTableInfo(getClass()).getColumns()) {
            int index = cursor.getColumnIndex(column.name);
            if (index >= 0) {
                column.read(this, cursor, index);
            }
        }
    }

    public abstract void clear();

    public static String[] getColumnNames(Class<? extends TableEntry> tableClass) {
        return DatabaseUtils.getColumnNames(tableClass);
    }
}
