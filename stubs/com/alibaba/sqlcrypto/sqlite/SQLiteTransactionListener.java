/*
 * Stand-in for the native encrypted SQLite library's com.alibaba.sqlcrypto.sqlite package, which
 * cannot be had here (its native library database_sqlcrypto is not present, so DatabaseAdapter
 * stays on plain SQLite). Only the members bee calls; the work is handed on to
 * android.database.sqlite, unencrypted.
 */
package com.alibaba.sqlcrypto.sqlite;

public interface SQLiteTransactionListener {

    void onBegin();

    void onCommit();

    void onRollback();
}
