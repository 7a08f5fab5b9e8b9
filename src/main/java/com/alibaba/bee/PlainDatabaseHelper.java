package com.alibaba.bee;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a plain database by name, the counterpart of SafeSQLiteOpenHelper. Tables are not made
 * here: TableChecker creates and alters them from their TableEntry classes.
 */
public class PlainDatabaseHelper extends SQLiteOpenHelper implements DatabaseProvider<SQLiteDatabase> {

    public PlainDatabaseHelper(Context context, String name) {
        super(context, name, null, 1);
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public SQLiteDatabase getConnection() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
