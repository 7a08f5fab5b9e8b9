/*
 * Base class for per-database data-access helpers. A subclass supplies the database name through
 * getDatabaseName, and each method here asks for the name again and forwards the call, with that
 * name, to the DBManager singleton. DBManager.init must therefore have run before any helper
 * method is used.
 */
package com.alibaba.bee;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.bee.impl.table.TableEntry;

public abstract class DBManagerHelper {

    public DBManagerHelper() {
    }

    /**
     * Fixed to a non-distinct query with null groupBy and having, the same defaults as DBManager's
     * short query.
     */
    public Cursor query(Class<? extends TableEntry> tableClass, String table, String[] columns, String selection, String[] selectionArgs, String sortOrder, String limit) {

        return DBManager.getInstance().query(getDatabaseName(), tableClass, false, table,  columns, selection, selectionArgs, null, null, sortOrder, limit);
    }

    public Cursor query(Class<? extends TableEntry> tableClass, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy, String limit) {

        return DBManager.getInstance().query(getDatabaseName(), tableClass, distinct, table,  columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor queryRaw(Class<? extends TableEntry> tableClass, String sql, String[] args) {
        return DBManager.getInstance().queryRaw(getDatabaseName(), tableClass, sql, args);
    }

    public long insert(Class<? extends TableEntry> tableClass, String table, ContentValues values) {
        return DBManager.getInstance().insert(getDatabaseName(), tableClass, table, values);
    }

    public long replace(Class<? extends TableEntry> tableClass, String table, ContentValues initialValues) {
        return DBManager.getInstance().replace(getDatabaseName(), tableClass, table, initialValues);
    }

    public int update(Class<? extends TableEntry> tableClass, String table, ContentValues values, String whereClause, String[] whereArgs) {
        return DBManager.getInstance().update(getDatabaseName(), tableClass, table, values, whereClause, whereArgs);
    }
    
    public int delete(Class<? extends TableEntry> tableClass, String table, String whereClause, String[] whereArgs) {
        return DBManager.getInstance().delete(getDatabaseName(), tableClass, table, whereClause, whereArgs);
    }

    public void execRaw(String sql) {
        DBManager.getInstance().execRaw(getDatabaseName(), sql);
    }

    public void execRaw(String sql, Object[] bindArgs) {
        DBManager.getInstance().execRaw(getDatabaseName(), sql, bindArgs);
    }
    
    public SQLiteStatement compileStatement(Class<? extends TableEntry> tableClass, String sql) {
        return DBManager.getInstance().compileStatement(getDatabaseName(), tableClass, sql);
    }

    /**
     * The runnable runs through DBManager's transaction call on this helper's database, and the
     * boolean comes back from there unchanged.
     */
    public boolean execInTransaction(Runnable runnable, SQLiteTransactionListener slistener) {
        return DBManager.getInstance().execInTransaction(getDatabaseName(), runnable, slistener);
    }

    /**
     * Unlike the other methods, the three transaction calls take the database name as an argument
     * instead of using getDatabaseName. A helper can therefore begin, mark and end a transaction
     * on any database, so pass the same name to all three.
     */
    public void beginTransaction(String databaseName) {
        DBManager.getInstance().beginTransaction(databaseName);
    }

    public void setTransactionSuccessful(String databaseName) {
        DBManager.getInstance().setTransactionSuccessful(databaseName);
    }

    public void endTransaction(String databaseName) {
        DBManager.getInstance().endTransaction(databaseName);
    }

    public String getPath() {
        return DBManager.getInstance().getPath(getDatabaseName());
    }
    
    public int getSqliteHandler() {
        return DBManager.getInstance().getSqliteHandler(getDatabaseName());
    }
    
    
    /**
     * Called on every forwarded operation, so it should return the same name each time for all of
     * a helper's calls to reach one database.
     */
    protected abstract String getDatabaseName();

}
