/*
 * Routes each database operation, addressed by database name, to either an encrypted connection
 * from the sqlcrypto library or a plain Android SQLiteDatabase, depending on the flag set by
 * setCryptEnabled. Table operations that name an entity class first ask TableChecker to create the
 * table or add missing columns, and return null or 0 without touching the database if that fails.
 * Connections are opened lazily and cached per name in helpers. TableChecker calls back into this
 * class for its own queries, transactions and the onCreate and onAlter notifications sent to
 * registered listeners, while DROP statements passed to execRaw clear its cached table state.
 */
package com.alibaba.bee;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.bee.impl.table.TableEntry;
import com.alibaba.sqlcrypto.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DatabaseAdapter {

    /**
     * Supplies the password for each newly opened encrypted database; when it is still null,
     * getSafeDatabase installs a DeviceCipherGenerator on first use and keeps it.
     */
    private CipherGenerator cipherGenerator;
    private Context mContext;
    private TableChecker tableChecker;
    /**
     * Selects the connection type for every call. It needs to be set before any database is
     * opened, because helpers is keyed by name only and the getters cast whatever helper was
     * cached first for that name.
     */
    private boolean cryptEnabled = false;
    /**
     * Holds one provider per database name, either a PlainDatabaseHelper or a
     * SafeSQLiteOpenHelper; entries are added only while holding this adapter's monitor.
     */
    private ConcurrentHashMap<String, DatabaseProvider<?>> helpers = new ConcurrentHashMap<String, DatabaseProvider<?>>();


    /**
     * Synchronized so registration can race with notification; onCreate and onAlter iterate over a
     * copy.
     */
    private List<DBTableListener> listeners = Collections.synchronizedList(new ArrayList<DBTableListener>());


    public DatabaseAdapter(Context context) {
        // Keeps the application context so the cached helpers do not hold on to a shorter-lived
        // caller context.
        mContext = context.getApplicationContext();
        // TableChecker gets a back-reference because it runs its probes and table changes through
        // this adapter.
        tableChecker = new TableChecker(this);
    }

    public void setCryptEnabled(boolean crypt, CipherGenerator cipherGenerator) {
        // The flag and generator change only if the native library loads. On failure with crypt
        // true the error is rethrown as IllegalStateException; with crypt false it is only logged
        // and the previous settings stay.
        try {
            System.loadLibrary("database_sqlcrypto");
            this.cryptEnabled = crypt;
            this.cipherGenerator = cipherGenerator;
        } catch (Throwable ex) {
            Log.e("DBAdapter", "load database_sqlcrypto error");
            if (crypt) {
                throw new IllegalStateException("load database_sqlcrypto error", ex);
            }
        }
    }

    public void addListener(DBTableListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(DBTableListener listener) {
        if (listener != null) {
            this.listeners.remove(listener);
        }
    }

    private boolean isCryptEnabled() {
        return cryptEnabled;
    }

    public Cursor query(String database, Class<? extends TableEntry> clazz, boolean distinct, String table, String[] columns,
                        String selection, String[] selectionArgs, String groupBy, String having,
                        String orderBy, String limit) {

        // A table that cannot be prepared yields a null cursor, so callers must handle null.
        if (!tableChecker.prepareTable(database, clazz, table)) {
            return null;
        }
        if (isCryptEnabled()) {
            return getSafeDatabase(database).query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } else {
            return getPlainDatabase(database).query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }
    }

    public Cursor queryRaw(String database, Class<? extends TableEntry> clazz, String sql, String[] selectionArgs) {
        // A null class skips preparation. TableChecker relies on this for its own probe and
        // sqlite_master queries, which would otherwise recurse into prepareTable. The table name
        // is parsed out of the SQL.
        if (clazz != null) {
            if (!tableChecker.prepareTable(database, clazz, DatabaseUtils.getTableName(sql))) {
                return null;
            }
        }
        if (isCryptEnabled()) {
            return getSafeDatabase(database).rawQuery(sql, selectionArgs);
        } else {
            return getPlainDatabase(database).rawQuery(sql, selectionArgs);
        }
    }

    public long insert(String database, Class<? extends TableEntry> clazz, String table, ContentValues values) {

        // Failure to prepare returns 0 rather than the -1 that SQLiteDatabase.insert reports for a
        // failed insert.
        if (!tableChecker.prepareTable(database, clazz, table)) {
            return 0;
        }

        if (isCryptEnabled()) {
            return getSafeDatabase(database).insert(table, null, values);
        } else {
            return getPlainDatabase(database).insert(table, null, values);
        }
    }

    @TargetApi(8)
    public long insertWithOnConflict(String database, Class<? extends TableEntry> clazz, String table,
                                     ContentValues initialValues, int conflictAlgorithm) {

        if (!tableChecker.prepareTable(database, clazz, table)) {
            return 0;
        }

        if (isCryptEnabled()) {
            return getSafeDatabase(database).insertWithOnConflict(table, null, initialValues, conflictAlgorithm);
        } else {
            return getPlainDatabase(database).insertWithOnConflict(table, null, initialValues, conflictAlgorithm);
        }
    }

    public long replace(String database, Class<? extends TableEntry> clazz, String table, ContentValues initialValues) {

        if (!tableChecker.prepareTable(database, clazz, table)) {
            return 0;
        }

        if (isCryptEnabled()) {
            return getSafeDatabase(database).replace(table, null, initialValues);
        } else {
            return getPlainDatabase(database).replace(table, null, initialValues);
        }
    }

    /**
     * Update and delete also return 0 when the table cannot be prepared, the same value as an
     * affected-row count of none, so callers cannot tell the two apart.
     */
    public int update(String database, Class<? extends TableEntry> clazz, String table, ContentValues values, String whereClause, String[] whereArgs) {

        if (!tableChecker.prepareTable(database, clazz, table)) {
            return 0;
        }

        if (isCryptEnabled()) {
            return getSafeDatabase(database).update(table, values, whereClause, whereArgs);
        } else {
            return getPlainDatabase(database).update(table, values, whereClause, whereArgs);
        }
    }

    @TargetApi(8)
    public int updateWithOnConflict(String database, Class<? extends TableEntry> clazz, String table,
                                    ContentValues values, String whereClause, String[] whereArgs, int conflictAlgorithm) {


        if (!tableChecker.prepareTable(database, clazz, table)) {
            return 0;
        }

        if (isCryptEnabled()) {
            return getSafeDatabase(database).updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
        } else {
            return getPlainDatabase(database).updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
        }
    }

    public int delete(String database, Class<? extends TableEntry> clazz, String table, String whereClause, String[] whereArgs) {

        if (!tableChecker.prepareTable(database, clazz, table)) {
            return 0;
        }

        if (isCryptEnabled()) {
            return getSafeDatabase(database).delete(table, whereClause, whereArgs);
        } else {
            return getPlainDatabase(database).delete(table, whereClause, whereArgs);
        }
    }

    public void execRaw(String database, String sql) {
        // Runs before the statement. After a DROP, the next prepareTable for that table finds no
        // status entry and creates the table again.
        tableChecker.invalidateDroppedTable(database, sql);
        if (isCryptEnabled()) {
            getSafeDatabase(database).execSQL(sql);
        } else {
            getPlainDatabase(database).execSQL(sql);
        }
    }

    public void execRaw(String database, String sql, Object[] selectionArgs) {
        tableChecker.invalidateDroppedTable(database, sql);
        if (isCryptEnabled()) {
            getSafeDatabase(database).execSQL(sql, selectionArgs);
        } else {
            getPlainDatabase(database).execSQL(sql, selectionArgs);
        }
    }

    public SQLiteStatement compileStatement(String database, Class<? extends TableEntry> clazz, String sql) {
        // A null class means no table preparation. Unlike the other table operations, the result
        // of prepareTable is ignored and the statement is compiled either way.
        boolean preparedTable = clazz == null;

        if (!preparedTable) {
            tableChecker.prepareTable(database, clazz, DatabaseUtils.getTableName(sql));
        }

        if (isCryptEnabled()) {
            com.alibaba.sqlcrypto.sqlite.SQLiteStatement statement = getSafeDatabase(database).compileStatement(sql);
            return new CryptoSQLiteStatement(statement);
        } else {
            android.database.sqlite.SQLiteStatement statement = getPlainDatabase(database).compileStatement(sql);
            return new PlainSQLiteStatement(statement);
        }
    }


    /**
     * Runs the runnable inside one transaction on the chosen connection, adapting the package
     * listener to the connection's own listener type. setTransactionSuccessful is reached only if
     * the runnable returns normally, so an exception makes endTransaction roll back and then
     * propagates. Otherwise the method returns true.
     */
    public boolean execInTransaction(String database, Runnable runnable, final SQLiteTransactionListener listener) {
        if (isCryptEnabled()) {
            final SQLiteDatabase db = getSafeDatabase(database);
            try {
                if (listener == null) {
                    db.beginTransaction();
                } else {
                    db.beginTransactionWithListener(new com.alibaba.sqlcrypto.sqlite.SQLiteTransactionListener() {
                        @Override
                        public void onBegin() {
                            listener.onBegin();
                        }

                        @Override
                        public void onCommit() {
                            listener.onCommit();
                        }

                        @Override
                        public void onRollback() {
                            listener.onRollback();
                        }
                    });
                }
                runnable.run();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            final android.database.sqlite.SQLiteDatabase db = getPlainDatabase(database);
            try {
                if (listener == null) {
                    db.beginTransaction();
                } else {
                    db.beginTransactionWithListener(new android.database.sqlite.SQLiteTransactionListener() {
                        @Override
                        public void onBegin() {
                            listener.onBegin();
                        }

                        @Override
                        public void onCommit() {
                            listener.onCommit();
                        }

                        @Override
                        public void onRollback() {
                            listener.onRollback();
                        }
                    });
                }
                runnable.run();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return true;
    }


    /**
     * The three manual transaction steps must be paired by the caller, with endTransaction in a
     * finally block as TableChecker does. Each step resolves the connection again by database
     * name.
     */
    public void beginTransaction(String database) {
        if (isCryptEnabled()) {
            getSafeDatabase(database).beginTransaction();
        } else {
            getPlainDatabase(database).beginTransaction();
        }
    }

    public void setTransactionSuccessful(String database) {
        if (isCryptEnabled()) {
            getSafeDatabase(database).setTransactionSuccessful();
        } else {
            getPlainDatabase(database).setTransactionSuccessful();
        }
    }

    public void endTransaction(String database) {
        if (isCryptEnabled()) {
            getSafeDatabase(database).endTransaction();
        } else {
            getPlainDatabase(database).endTransaction();
        }
    }

    public String getPath(String database) {
        if (isCryptEnabled()) {
            return getSafeDatabase(database).getPath();
        } else {
            return getPlainDatabase(database).getPath();
        }
    }

    /**
     * Only encrypted connections expose a native handle; with encryption off this always returns
     * -1.
     */
    public int getSqliteHandler(String database) {
        if (isCryptEnabled()) {
            return getSafeDatabase(database).getSqliteHandler();
        }
        return -1;
    }

    public int checkTable(String database, String table, Class<? extends TableEntry> clazz) {
        return tableChecker.checkTable(database, table, clazz);
    }


    private android.database.sqlite.SQLiteDatabase getPlainDatabase(String database) {
        // TextUtils.isEmpty covers both null and an empty name, and both raise
        // NullPointerException.
        if (TextUtils.isEmpty(database)) {
            throw new NullPointerException("Database name cannot be null.");
        } else {
            // The lookup and the put happen under this adapter's monitor, so two threads opening
            // the same name create only one helper.
            synchronized (this) {
                DatabaseProvider<?> helper = helpers.get(database);
                if (helper != null) {
                    return (android.database.sqlite.SQLiteDatabase) helper.getConnection();
                } else {
                    helper = new PlainDatabaseHelper(mContext, database);
                    helpers.put(database, helper);
                    Log.v("DBAdapter", "init database " + database);
                    return (android.database.sqlite.SQLiteDatabase) helper.getConnection();
                }
            }
        }
    }


    private SQLiteDatabase getSafeDatabase(String database) {
        if (TextUtils.isEmpty(database)) {
            throw new NullPointerException("Database name cannot be null.");
        } else {
            synchronized (this) {
                DatabaseProvider<?> helper = helpers.get(database);
                if (helper != null) {
                    return (SQLiteDatabase) helper.getConnection();
                } else {
                    // The password is set on the helper before its first getConnection call, which
                    // is where getWritableDatabase opens the file with it.
                    helper = new SafeSQLiteOpenHelper(mContext, database);
                    if (cipherGenerator == null) {
                        //default
                        cipherGenerator = new DeviceCipherGenerator();
                    }
                    ((SafeSQLiteOpenHelper) helper).setPassword(cipherGenerator.generate());
                    helpers.put(database, helper);
                    Log.v("DBAdapter", "init safe database " + database);
                    return (SQLiteDatabase) helper.getConnection();
                }
            }
        }
    }

    /**
     * Package-private callbacks that TableChecker uses after it creates or alters a table.
     * Iterating a copy lets a listener add or remove listeners during the callback without a
     * ConcurrentModificationException.
     */
    void onCreate(String dataBase, String tableName) {
        if (this.listeners != null && !this.listeners.isEmpty()) {
            for (DBTableListener listener : new ArrayList<DBTableListener>(this.listeners)) {
                listener.onCreate(dataBase, tableName);
            }
        }
    }

    /**
     * Uses the same copy-then-notify pattern as onCreate, and fires once per added column.
     */
    void onAlter(String dataBase, String tableName) {
        if (this.listeners != null && !this.listeners.isEmpty()) {
            for (DBTableListener listener : new ArrayList<DBTableListener>(this.listeners)) {
                listener.onAlter(dataBase, tableName);
            }
        }
    }

}
