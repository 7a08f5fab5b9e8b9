/*
 * Adapts a statement from the encrypted SQLite library to this package's SQLiteStatement
 * interface, so DatabaseAdapter.compileStatement can return one type for both encrypted and plain
 * databases. Every method forwards to the wrapped statement, and executeUpdateDelete maps onto
 * executeUpdateOrDelete.
 */
package com.alibaba.bee;

public class CryptoSQLiteStatement implements SQLiteStatement {

    private com.alibaba.sqlcrypto.sqlite.SQLiteStatement statement;

    public CryptoSQLiteStatement(com.alibaba.sqlcrypto.sqlite.SQLiteStatement sqlStatement) {
        this.statement = sqlStatement;
    }

    @Override
    public void execute() {
        statement.execute();
    }

    @Override
    public long executeInsert() {
        return statement.executeInsert();
    }

    @Override
    public long executeUpdateDelete() {
        return statement.executeUpdateOrDelete();
    }

    @Override
    public long simpleQueryForLong() {
        return statement.simpleQueryForLong();
    }

    @Override
    public String simpleQueryForString() {
        return statement.simpleQueryForString();
    }

    @Override
    public void bindNull(int index) {
        statement.bindNull(index);
    }

    @Override
    public void bindLong(int index, long longVal) {
        statement.bindLong(index, longVal);
    }

    @Override
    public void bindDouble(int index, double val) {
        statement.bindDouble(index, val);
    }

    @Override
    public void bindString(int index, String val) {
        statement.bindString(index, val);
    }

    @Override
    public void bindBlob(int index, byte[] bytes) {
        statement.bindBlob(index, bytes);
    }


    @Override
    public void clearBindings() {
        statement.clearBindings();
    }

    @Override
    public void bindAllArgsAsStrings(String... bindArg) {
        if (null != bindArg) {
            // Binds from the last argument down to the first. SQLite parameter indexes start at 1,
            // so index i takes bindArg[i - 1]; for {"a", "b"} it binds 2 to "b" and then 1 to "a".
            // A null or empty array binds nothing.
            for (int index = bindArg.length; index != 0; index -= 1) {
                bindString(index, bindArg[index - 1]);
            }
        }
    }

    @Override
    public void close() {
        statement.close();
    }


}
