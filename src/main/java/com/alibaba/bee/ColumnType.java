package com.alibaba.bee;

/**
 * SQLite type of a column, as written in CREATE TABLE and ALTER TABLE.
 */
public enum ColumnType {
    INTEGER("INTEGER"),
    REAL("REAL"),
    TEXT("TEXT"),
    BLOB("BLOB");

    private final String value;

    ColumnType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
