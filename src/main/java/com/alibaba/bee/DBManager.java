/*
 * Process-wide entry point for the database layer: a lazily created singleton that holds one
 * DatabaseAdapter and forwards every query, write, compiled statement, transaction and listener
 * call to it unchanged. The adapter is created only by init, so init must run once before any
 * other method. Until then mAdapter is null and every forwarding call throws NullPointerException.
 * Each operation names its target database by string. Table operations also pass the TableEntry
 * class describing the table, so the adapter receives both the database and the schema for each
 * call.
 */
package com.alibaba.bee;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.alibaba.bee.impl.table.TableEntry;

public class DBManager {

    /**
     * Holder idiom: the nested class is loaded, and sInstance built, on the first getInstance
     * call. Class initialization makes that creation happen exactly once without explicit locking.
     */
    static class InstanceHolder {
        static DBManager sInstance = new DBManager();
    }

    /**
     * table not exist
     */
    public static final int TABLE_NOT_EXIST = 0;
    public static final int TABLE_STATUS_OK = 1;
    public static final int TABLE_COLUMN_ALTERED = 2;
    public static final int TABLE_COLUMN_NOT_MATCH = 3;

    /**
     * Shared by all calls; it stays null until init, and init never replaces it once set.
     */
    private DatabaseAdapter mAdapter = null;

    private DBManager() {
    }

    public static DBManager getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * Synchronized so concurrent first calls create only one adapter. Calls after the first are
     * ignored, so a different Context passed later has no effect.
     */
    public synchronized void init(Context context) {
        if (mAdapter == null) {
            mAdapter = new DatabaseAdapter(context);
        }
    }

    /**
     * Same as the two-argument form with a null CipherGenerator; what null means is decided by the
     * adapter.
     */
    public void setCryptEnabled(boolean enabled) {
        setCryptEnabled(enabled, null);
    }

    public void setCryptEnabled(boolean enabled, CipherGenerator generator) {
        mAdapter.setCryptEnabled(enabled, generator);
    }

    /**
     * Short form of the full query below, with distinct false and groupBy and having null.
     */
    public Cursor query(String databaseName, Class<? extends TableEntry> tableClass, String table, String[] columns, String selection,
                        String[] selectionArgs, String sortOrder, String limit) {

        return mAdapter.query(databaseName, tableClass, false, table, columns, selection, selectionArgs, null, null, sortOrder, limit);
    }

    public Cursor query(String databaseName, Class<? extends TableEntry> tableClass, boolean distinct, String table, String[] columns,
                        String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy, String limit) {

        return mAdapter.query(databaseName, tableClass, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor queryRaw(String databaseName, Class<? extends TableEntry> tableClass, String sql, String[] args) {
       return mAdapter.queryRaw(databaseName, tableClass, sql, args);
    }

    public long insert(String databaseName, Class<? extends TableEntry> tableClass, String table, ContentValues values) {
        return mAdapter.insert(databaseName, tableClass, table, values);
    }

    public long insertWithOnConflict(String databaseName, Class<? extends TableEntry> tableClass, String table, ContentValues values, int conflictValue) {
        return mAdapter.insertWithOnConflict(databaseName, tableClass, table, values, conflictValue);
    }

    public long replace(String databaseName, Class<? extends TableEntry> tableClass, String table, ContentValues initialValues) {
        return mAdapter.replace(databaseName, tableClass, table, initialValues);
    }

    public int update(String databaseName, Class<? extends TableEntry> tableClass, String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mAdapter.update(databaseName, tableClass, table, values, whereClause, whereArgs);
    }

    public int updateWithOnConflict(String databaseName, Class<? extends TableEntry> tableClass, String table,
                                    ContentValues values,
                                    String whereClause, String[] whereArgs, int conflictAlgorithm) {
        return mAdapter.updateWithOnConflict(databaseName, tableClass, table, values, whereClause, whereArgs, conflictAlgorithm);
    }

    public int delete(String databaseName, Class<? extends TableEntry> tableClass, String table, String whereClause, String[] whereArgs) {
        return mAdapter.delete(databaseName, tableClass, table, whereClause, whereArgs);
    }

    public void execRaw(String databaseName, String sql) {
        mAdapter.execRaw(databaseName, sql);
    }

    public void execRaw(String databaseName, String sql, Object[] bindArgs) {
        mAdapter.execRaw(databaseName, sql, bindArgs);
    }

    public SQLiteStatement compileStatement(String databaseName, Class<? extends TableEntry> tableClass, String sql) {
        return mAdapter.compileStatement(databaseName, tableClass, sql);
    }

    /**
     * Hands runnable and the listener to the adapter's transaction handling for the named
     * database; the boolean is the adapter's result, passed back unchanged.
     */
    public boolean execInTransaction(String databaseName,
            Runnable runnable, SQLiteTransactionListener slistener) {
        return mAdapter.execInTransaction(databaseName, runnable, slistener);
    }

    /**
     * These three forward one step each, so the caller owns the sequence: begin, then mark
     * successful only if the work completed, then end, usually in a finally block.
     */
    public void beginTransaction(String databaseName) {
        mAdapter.beginTransaction(databaseName);
    }

    public void setTransactionSuccessful(String databaseName) {
        mAdapter.setTransactionSuccessful(databaseName);
    }

    public void endTransaction(String databaseName) {
        mAdapter.endTransaction(databaseName);
    }

    public String getPath(String databaseName) {
        return mAdapter.getPath(databaseName);
    }

    public int getSqliteHandler(String databaseName) {
        return mAdapter.getSqliteHandler(databaseName);
    }

    /**
     * Listeners are held by the adapter, not here; unregister must be given the same instance that
     * was registered.
     */
    public void registerTableListener(DBTableListener listener) {
        mAdapter.addListener(listener);
    }

    public void unregisterTableListener(DBTableListener listener) {
        mAdapter.removeListener(listener);
    }

    public int checkTable(String databaseName, String table, Class<? extends TableEntry> tableClass) {
        return mAdapter.checkTable(databaseName, table, tableClass);
    }
}
