package com.alibaba.bee;

/**
 * Told of a transaction started by execInTransaction, whichever database (plain or encrypted) runs it.
 */
public interface SQLiteTransactionListener {

    void onBegin();

    void onCommit();

    void onRollback();
}
