/*
 * Opens an encrypted database at version 1 with write-ahead logging and serves its writable
 * connection through DatabaseProvider. The create, upgrade and configure hooks do nothing because
 * TableChecker creates and alters tables on demand.
 */
package com.alibaba.bee;

import android.content.Context;

import com.alibaba.sqlcrypto.sqlite.SQLiteDatabase;
import com.alibaba.sqlcrypto.sqlite.SQLiteOpenHelper;

public class SafeSQLiteOpenHelper extends SQLiteOpenHelper implements DatabaseProvider {

    @Override
    public SQLiteDatabase getConnection() {
        return this.getDatabase();
    }

    public SafeSQLiteOpenHelper(Context context, String name) {
        super(context, name, null, 1);
        setWALEnabled(true);
    }

    public SQLiteDatabase getDatabase() {
        return this.getWritableDatabase();
    }


    /**
     * Final, so subclasses cannot add schema work here.
     */
    @Override
    public final void onCreate(SQLiteDatabase dbSQLite) {
    }

    @Override
    public final void onUpgrade(SQLiteDatabase dbSQLite, int oldVersion, int newVersion) {
    }

    @Override
    protected void onConfigure(SQLiteDatabase dbSQLite) {
    }


}
