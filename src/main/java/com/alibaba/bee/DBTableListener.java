package com.alibaba.bee;

/**
 * Told by TableChecker when it creates a table, and for each column it adds to an existing one.
 */
public interface DBTableListener {

    void onCreate(String database, String table);

    void onAlter(String database, String table);
}
