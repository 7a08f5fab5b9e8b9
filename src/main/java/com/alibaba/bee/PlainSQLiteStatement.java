/*
 * Adapter that exposes the platform android.database.sqlite.SQLiteStatement through this library's
 * SQLiteStatement interface by forwarding each call to the wrapped statement unchanged. Bind
 * indexes are 1-based, as on the platform.
 */
package com.alibaba.bee;

import android.annotation.TargetApi;

public class PlainSQLiteStatement implements SQLiteStatement {
    private android.database.sqlite.SQLiteStatement statement;

    public PlainSQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }
    @Override
    public void execute() {
        statement.execute();
    }
    @Override
    public long executeInsert() {
        return statement.executeInsert();
    }
    /**
     * The platform method exists from API level 11 on, so this call fails on older devices.
     */
    @TargetApi(11)
    @Override
    public long executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }
    @Override
    public long simpleQueryForLong() {
        return statement.simpleQueryForLong();
    }
    @Override
    public String simpleQueryForString() {
        return statement.simpleQueryForString();
    }
    @Override
    public void bindNull(int index) {
        statement.bindNull(index);
    }
    @Override
    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }
    @Override
    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }
    @Override
    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }
    @Override
    public void bindBlob(int index, byte[] value) {
        statement.bindBlob(index, value);
    }
    @Override
    public void clearBindings() {
        statement.clearBindings();
    }
    /**
     * Binds from the last argument to the first, array element i-1 at index i, and a null array
     * binds nothing. A null element goes to the platform bindString, which rejects null with
     * IllegalArgumentException.
     */
    @Override
    public void bindAllArgsAsStrings(String... bindArgs) {
        if (bindArgs != null) {
            for (int i = bindArgs.length; i != 0; i--) {
                bindString(i, bindArgs[i - 1]);
            }
        }
    }
    @Override
    public void close() {
        statement.close();
    }
}
