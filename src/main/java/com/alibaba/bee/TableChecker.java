/*
 * Keeps a status per table, keyed by table and database name, that decides what must happen before
 * the table is used. 0 means not known to exist, 1 means listed in sqlite_master with columns
 * unchecked, and 2 means ready. The first lookup for a database reads sqlite_master once to seed
 * status 1 for its existing tables. prepareTable creates a missing table from the entity class or
 * appends missing columns, each inside a transaction run through DatabaseAdapter. checkTable
 * reports the same states and may alter the table too. A DROP passed through the adapter deletes
 * that table's entry.
 */
package com.alibaba.bee;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.bee.impl.table.TableEntry;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TableChecker {

    /**
     * Values are shared AtomicInteger objects, so a caller holding one sees status changes made
     * through the map.
     */
    private ConcurrentHashMap<String, AtomicInteger> tableStatuses = new ConcurrentHashMap<String, AtomicInteger>();
    /**
     * Marks a database whose sqlite_master has been read. It is set in a finally block, so a
     * failed read is not retried.
     */
    private ConcurrentHashMap<String, Boolean> masterLoaded = new ConcurrentHashMap<String, Boolean>();

    private DatabaseAdapter mAdapter = null;

    TableChecker(DatabaseAdapter adapter) {
        mAdapter = adapter;
    }


    int checkTable(String database, String table, Class<? extends TableEntry> clazz) {

        if (TextUtils.isEmpty(database) || TextUtils.isEmpty(table)) {
            return DBManager.TABLE_NOT_EXIST;
        }

        String key = buildTableKey(table, database);
        AtomicInteger status = getTableStatus(database, key);

        // Status 2 is ready. With no class there is nothing to compare columns against, so any
        // existing table counts as ready.
        if (status.get() == 2 || (clazz == null && status.get() > 0)) {
            return DBManager.TABLE_STATUS_OK;
        } else if (status.get() == 1) {
            // 0 means the columns could not be checked or added, 2 means columns were appended,
            // and 1 means nothing had to change.
            int isSuccess = addMissingColumns(database, clazz, table, status);
            if (isSuccess == 0) {
                return DBManager.TABLE_COLUMN_NOT_MATCH;
            } else {
                status.set(2);
                tableStatuses.put(key, status);
                if (isSuccess == 2) {
                    return DBManager.TABLE_COLUMN_ALTERED;
                }
                return DBManager.TABLE_STATUS_OK;
            }

        }
        return DBManager.TABLE_NOT_EXIST;

    }

    boolean prepareTable(String database, Class<? extends TableEntry> clazz, String table) {

        if (TextUtils.isEmpty(database) || TextUtils.isEmpty(table)) {
            return false;
        }

        String key = buildTableKey(table, database);
        AtomicInteger status = getTableStatus(database, key);

        // Without an entity class no CREATE statement can be built, so preparation is skipped and
        // the caller goes ahead.
        if (status.get() == 2 || clazz == null) {
            return true;
        }

        if (status.get() == 1) {
            if (addMissingColumns(database, clazz, table, status) == 0) {
                return false;
            }
        } else if (!createTable(database, clazz, table, status)) {
            return false;
        }

        status.set(2);
        tableStatuses.put(key, status);
        return true;
    }


    /**
     * Adds the columns that the existing table lacks.
     *
     * @return 0 :error 1:success 2:success and alter table ...
     */
    private int addMissingColumns(String database, Class<? extends TableEntry> clazz, String table, AtomicInteger status) {
        Cursor cursor = null;
        int isSuccess = 1;
        try {
            Log.v("DBChecker", "check table column " + table);

            TableInfo<?> info = DatabaseUtils.getTableInfo(clazz);
            // A null class keeps queryRaw from calling prepareTable again. LIMIT 0, 1 reads at
            // most one row, but the cursor still reports every column name even when the table is
            // empty.
            cursor = mAdapter.queryRaw(database, null, buildProbeSql(table), null);

            String[] oldColumns = cursor.getColumnNames();
            ColumnInfo[] columns = info.getColumns();

            // New columns are taken from the end of the entity's column list. With 3 existing
            // columns and 5 declared, columns[3] and columns[4] are added. Equal or fewer declared
            // columns change nothing and return 1.
            if (oldColumns != null && columns != null && columns.length > oldColumns.length) {

                Log.v("DBChecker", "exec add table column " + table);

                try {
                    mAdapter.beginTransaction(database);
                    // Rechecked inside the transaction, so columns are added only while the table
                    // is still at status 1.
                    if (status.get() == 1) {
                        for (int i = oldColumns.length; i < columns.length; i++) {
                            String sql = DatabaseUtils.getAddColumnStatement(table, columns[i]);
                            if (sql != null) {
                                mAdapter.execRaw(database, sql);
                                mAdapter.onAlter(database, table);
                            }
                        }
                        // Checkpoint the write-ahead log after altering the table
                        Cursor checkpointCursor = null;
                        try {
                            checkpointCursor = mAdapter.queryRaw(database, null, "PRAGMA wal_checkpoint;", null);
                        } finally {
                            if (checkpointCursor != null) {
                                checkpointCursor.close();
                            }
                        }
                    }
                    isSuccess = 2;
                    mAdapter.setTransactionSuccessful(database);
                } catch (Exception e) {
                    isSuccess = 0;
                    Log.w("DBChecker", "exec add table column failed", e);
                } finally {
                    mAdapter.endTransaction(database);
                }
            }

        } catch (Exception e) {
            Log.w("DBChecker", "exec add table column, query table failed", e);
            isSuccess = 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isSuccess;
    }

    /**
     * Create table when table not exists.
     */
    private boolean createTable(String database, Class<? extends TableEntry> clazz, String table, AtomicInteger status) {

        Log.v("DBChecker", "create table " + table);
        String sql = DatabaseUtils.getCreateTableStatement(clazz, table);
        List<String> indexSQLs = DatabaseUtils.getCreateIndexStatements(clazz, table);
        try {
            mAdapter.beginTransaction(database);
            // Rechecked inside the transaction, so the table and its indexes are created only
            // while the status is still 0. Otherwise nothing runs, and true is still returned.
            if (status.get() == 0) {
                mAdapter.execRaw(database, sql);
                for (String indexSQL : indexSQLs) {
                    mAdapter.execRaw(database, indexSQL);
                }
                status.set(2);
                mAdapter.onCreate(database, table);
            }
            mAdapter.setTransactionSuccessful(database);
        } catch (Exception e) {
            Log.w("DBChecker", "exec create table failed", e);
            return false;
        } finally {
            mAdapter.endTransaction(database);
        }
        return true;
    }

    private static String buildProbeSql(String table) {
        return "SELECT * FROM " + table + " LIMIT 0, 1";
    }

    private AtomicInteger getTableStatus(final String database, String key) {
        AtomicInteger status = tableStatuses.get(key);
        // A missing or negative entry triggers a lookup. The sqlite_master read runs in a
        // transaction and is double-checked inside it, so a caller that waited for another
        // caller's read does not repeat it.
        if (status == null || status.get() < 0) {
            if (this.masterLoaded.get(database) == null) {
                mAdapter.execInTransaction(database, new Runnable() {
                    @Override
                    public void run() {
                        if (TableChecker.this.masterLoaded.get(database) == null) {
                            Cursor cursor = mAdapter.queryRaw(database, null, "SELECT name FROM sqlite_master WHERE type='table'", null);
                            Log.v("DBChecker", "check sqlite master " + database);

                            try {
                                while (cursor.moveToNext()) {
                                    // putIfAbsent keeps any status already recorded, such as 2,
                                    // instead of resetting it to 1.
                                    tableStatuses.putIfAbsent(buildTableKey(cursor.getString(0), database), new AtomicInteger(1));
                                }
                            } finally {
                                TableChecker.this.masterLoaded.put(database, true);
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                    }
                }, null);

            }
            AtomicInteger newStatus = new AtomicInteger(0);
            // Returns the seeded 1 when the table exists; otherwise a new 0 is stored. For
            // "user@main" with an existing user table, the master read stores 1 and putIfAbsent
            // hands back that same object.
            status = tableStatuses.putIfAbsent(key, newStatus);
            if (status == null) {
                status = newStatus;
            }
        }

        return status;
    }


    private static String buildTableKey(String table, String database) {
        // The table name is trimmed but the database name is not, so " user " in "main" maps to
        // "user@main".
        return table.trim() + '@' + database;
    }


    void invalidateDroppedTable(String database, String sql) {
        // Only the first three characters are compared, case-insensitively, so "drop table ..."
        // matches as well as "DROP".
        if (sql != null && sql.length() >= 3) {
            String prefix = sql.substring(0, 3).toUpperCase();
            if ("DRO".equals(prefix)) {
                String table = DatabaseUtils.getTableName(sql);
                if (!TextUtils.isEmpty(table)) {
                    String key = buildTableKey(table, database);
                    tableStatuses.remove(key);
                }
            }

        }
    }
}
