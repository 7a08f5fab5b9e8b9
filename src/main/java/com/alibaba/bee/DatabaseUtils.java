/*
 * Static helpers that build SQLite statement text from the schema metadata of a TableEntry class
 * and extract table names from simple SQL strings. Schema lookups go through getTableInfo, which
 * reads TableInfoCache and rejects classes it has no entry for. The builders then walk the
 * ColumnInfo list in its given order to emit CREATE TABLE, INSERT, UPDATE, ALTER TABLE and CREATE
 * INDEX text. Table names are written as quoted literals via appendEscapedString, and a null or
 * empty table name argument falls back to the name stored in the TableInfo.
 */
package com.alibaba.bee;

import android.text.TextUtils;

import com.alibaba.bee.impl.table.TableEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseUtils {
    /**
     * Conflict codes are used as indexes into CONFLICT_VALUES, so they must stay 0 to 5 in this
     * order; any other value makes that lookup throw ArrayIndexOutOfBoundsException.
     */
    public static final int CONFLICT_NONE = 0;
    public static final int CONFLICT_ROLLBACK = 1;
    public static final int CONFLICT_ABORT = 2;
    public static final int CONFLICT_FAIL = 3;
    public static final int CONFLICT_IGNORE = 4;
    public static final int CONFLICT_REPLACE = 5;


    /**
     * Wraps value in single quotes and doubles any single quote inside it, so a table name tbl
     * becomes 'tbl' in the built SQL.
     */
    public static void appendEscapedString(StringBuilder sb, String value) {
        android.database.DatabaseUtils.appendEscapedSQLString(sb, value);
    }

    /**
     * Only null and the empty string count as blank; a string of spaces is returned unchanged.
     */
    public static String defaultIfBlank(String value, String defaultVal) {
        return value == null || value.length() == 0 ? defaultVal : value;
    }

    /**
     * Null, empty or unparsable text gives 0, so bad input cannot be told apart from a real 0.
     */
    public static int toInt(String value) {
        int result = 0;
        if(!TextUtils.isEmpty(value)) {
            try {
                result = Integer.parseInt(value);
            } catch(NumberFormatException e) {

            }
        }
        return result;
    }

    /**
     * Columns are joined by commas in TableInfo order. For example, _id (primary key) plus name
     * (TEXT, not nullable) gives CREATE TABLE IF NOT EXISTS 'tbl'(_id INTEGER NOT NULL PRIMARY KEY
     * AUTOINCREMENT,name TEXT NOT NULL).
     */
    public static String getCreateTableStatement(Class<? extends TableEntry> tableClass, String tableName) {
        TableInfo<?> tableInfo = DatabaseUtils.getTableInfo(tableClass);
        tableName = TextUtils.isEmpty(tableName) ? tableInfo.getTableName(): tableName;

        StringBuilder sb = new StringBuilder(256);
        sb.append("CREATE TABLE IF NOT EXISTS ");

        appendEscapedString(sb, tableName);

        sb.append('(');

        boolean first = true;

        for (ColumnInfo column: tableInfo.getColumns()) {
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }

            appendColumnArg(column, sb);
        }
        sb.append(')');
        return sb.toString();
    }

    public static String getDropTableStatement(String tableName) {
        StringBuilder sb = new StringBuilder(32);
        sb.append("DROP TABLE IF EXISTS ");

        appendEscapedString(sb, tableName);
        return sb.toString();
    }

    public static String getClearTableStatement(String tableName) {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ");
        appendEscapedString(sb, tableName);
        return sb.toString();
    }

    /**
     * Unlike the table statements, the index name is appended without escaping.
     */
    public static String getDropIndexStatement(String indexName) {
        return "DROP INDEX " + indexName;
    }

    public static String getInsertStatement(Class<? extends TableEntry> tableClass, String tableName) {
        return getInsertWithOnConflict(tableClass, tableName, CONFLICT_NONE);
    }

    public static String getReplaceStatement(Class<? extends TableEntry> tableClass, String tableName) {
        return getInsertWithOnConflict(tableClass, tableName, CONFLICT_REPLACE);
    }

    /**
     * Passes replaceId true, so the primary key column and its placeholder are included and a row
     * can be replaced under its existing id.
     */
    public static String getReplaceStatementWithId(Class<? extends TableEntry> tableClass, String tableName) {
        return getInsertWithOnConflict(DatabaseUtils.getTableInfo(tableClass), tableName, CONFLICT_REPLACE, true);
    }

    public static String getInsertWithOnConflict(Class<? extends TableEntry> tableClass, String tableName, int conflictAlgorithm) {
        return getInsertWithOnConflict(DatabaseUtils.getTableInfo(tableClass), tableName, conflictAlgorithm, false);
    }

    /**
     * Primary key columns are left out unless replaceId is set, and one ? is added for each
     * written column, so the placeholder count always equals the column count. For example, _id
     * (key), name and age with CONFLICT_NONE give INSERT INTO 'tbl'(name,age) VALUES (?,?). With
     * CONFLICT_REPLACE and replaceId the result is INSERT OR REPLACE INTO 'tbl'(_id,name,age)
     * VALUES (?,?,?). Bind arguments in this column order.
     */
    private static String getInsertWithOnConflict(TableInfo<?> tableInfo, String tableName, int conflictAlgorithm, boolean replaceId) {
        tableName = TextUtils.isEmpty(tableName) ? tableInfo.getTableName(): tableName;

        StringBuilder sb = new StringBuilder(128);
        sb.append("INSERT");
        sb.append(CONFLICT_VALUES[conflictAlgorithm]);
        sb.append(" INTO ");
        appendEscapedString(sb, tableName);
        sb.append('(');

        StringBuilder itemBuilder = new StringBuilder(32);
        boolean first = true;
        for (ColumnInfo column: tableInfo.getColumns()) {
            if (!column.primaryKey || replaceId) {
                if (first) {
                    first = false;
                    itemBuilder.append("?");
                } else {
                    sb.append(",");
                    itemBuilder.append(",?");
                }

                sb.append(column.name);
            }
        }
        sb.append(") VALUES (");
        sb.append(itemBuilder);
        sb.append(')');
        return sb.toString();
    }

    public static String getUpdateStatement(Class<? extends TableEntry> tableClass, String tableName) {
        TableInfo<?> tableInfo = DatabaseUtils.getTableInfo(tableClass);
        return getUpdateStatement(tableInfo, tableName);
    }

    /**
     * Every non-key column gets a name=? pair, as in UPDATE 'tbl' SET name=?,age=?. No WHERE
     * clause is added, so the text as built matches every row.
     */
    private static String getUpdateStatement(TableInfo<? extends TableEntry> tableInfo, String tableName) {
        tableName = TextUtils.isEmpty(tableName) ? tableInfo.getTableName(): tableName;

        StringBuilder sb = new StringBuilder(128);
        sb.append("UPDATE ");
        appendEscapedString(sb, tableName);
        sb.append(" SET ");

        boolean first = true;
        for (ColumnInfo column: tableInfo.getColumns()) {
            if (!column.primaryKey) {
                if (first) {
                    first = false;
                } else {
                    sb.append(",");
                }

                sb.append(column.name);
                sb.append("=?");
            }
        }


        return sb.toString();
    }

    private static final String[] CONFLICT_VALUES = new String[]
            {"", " OR ROLLBACK ", " OR ABORT ", " OR FAIL ", " OR IGNORE ", " OR REPLACE "};

    /**
     * A primary key column always gets INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT whatever its
     * declared type, and its default and nullable settings are ignored. Other columns get their
     * type, then DEFAULT, then NOT NULL, as in name TEXT DEFAULT 'none' NOT NULL.
     */
    private static void appendColumnArg(ColumnInfo column, StringBuilder sb) {
        ColumnType dataType = column.typeHolder.getColumnType();
        sb.append(column.name);

        if (column.primaryKey) {
            sb.append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT");
        } else {
            sb.append(" ");
            sb.append(dataType.getValue());

            Object defaultValue = column.defaultValue;
            if (defaultValue != null) {
                sb.append(" DEFAULT ");
                // Only TEXT defaults are quoted and escaped; other defaults are written through
                // toString, so the number 0 becomes DEFAULT 0.
                if (dataType == ColumnType.TEXT) {
                    appendEscapedString(sb, defaultValue.toString());
                } else {
                    sb.append(defaultValue);
                }
            }

            if (!column.nullable) {
                sb.append(" NOT NULL");
            }
        }
    }

    /**
     * A null column yields null instead of a statement; the column text is built the same way as
     * in CREATE TABLE.
     */
    public static String getAddColumnStatement(String tableName, ColumnInfo column) {
        String result = null;
        if (column != null) {
            StringBuilder sb = new StringBuilder(128);
            sb.append("ALTER TABLE ");
            appendEscapedString(sb, tableName);
            sb.append(" ADD ");
            appendColumnArg(column, sb);
            result = sb.toString();
        }

        return result;
    }

    public static String[] getColumnNames(Class<? extends TableEntry> tableClass) {
        TableInfo<?> tableInfo = DatabaseUtils.getTableInfo(tableClass);
        return tableInfo.getColumnNames();
    }

    /**
     * Recognizes only statements that start with INS, REP, SEL or DRO (in any case) and are at
     * least 12 characters after trimming; anything else returns null. Searches run on an
     * upper-cased copy, but the name is cut from the original, so its case is kept.
     */
    public static String getTableName(String sql) {
        String result = null;

        sql = sql.trim();
        int length = sql.length();

        if(length >= 12) {
            String op = sql.substring(0, 3).toUpperCase();

            if(op.equals("INS") || op.equals("REP")) {
                int idx = sql.indexOf("(", 14);
                if(idx != -1) {
                    // The search runs on text that starts at offset 6, so the name starts at 6 +
                    // idx2 + 6 (the length of ' INTO '), which is idx2+12. For INSERT INTO tbl (a)
                    // VALUES (?), the ( is at 16, ' INTO ' is at 0, and sql[12,16) trims to tbl.
                    int idx2 = sql.substring(6, idx).toUpperCase().indexOf(" INTO ");
                    if(idx2 != -1) {
                        result = sql.substring(idx2+12, idx).trim();
                        result = trimQuotes(result);
                    }
                }
            } else if(op.equals("SEL")) {
                String upperSql = sql.toUpperCase();
                int idx = upperSql.indexOf(" FROM ", 8);

                if(idx != -1) {
                    idx += 6;

                    // Because sql was trimmed earlier, trimming ts only strips the spaces after
                    // FROM, and removedChars ends up as that count, which maps idx2 back onto sql.
                    // For SELECT * FROM  t WHERE x=1, removedChars is 1 and idx2 is 1, so the cut
                    // is ' t', which trims to t.
                    int removedChars = length - idx;

                    String ts = upperSql.substring(idx);
                    ts = ts.trim();
                    removedChars = removedChars - ts.length();

                    int idx2 = ts.indexOf(" ");
                    if(idx2 == -1) {
                        idx2 = ts.length();
                    }
                    ts = sql.substring(idx, idx+idx2+removedChars).trim();
                    if(ts.endsWith(";")) {
                        ts = ts.substring(0, ts.length() - 1);
                    }
                    result = trimQuotes(ts);
                }


            } else if(op.equals("DRO")) {
                // Checks that TABLE follows DROP plus one character, then takes the last
                // space-separated word. DROP TABLE IF EXISTS 'tbl'; thus gives tbl once the
                // semicolon and quotes are removed.
                if(sql.substring(5).toUpperCase().startsWith("TABLE")) {
                    int idx = sql.lastIndexOf(" ");
                    if(idx != -1) {
                        String ts = sql.substring(idx + 1);
                        if(ts.endsWith(";")) {
                            ts = ts.substring(0, ts.length() - 1);
                        }
                        result = trimQuotes(ts);
                    }
                }
            }

        }

        return result;
    }

    /**
     * Removes one pair of single quotes only when the string is at least 2 long and both ends are
     * quotes. Doubled quotes inside are left as they are.
     */
    private static String trimQuotes(String str) {
        int length = str.length();
        if(length > 1) {
            if(str.charAt(0) == '\'' && str.charAt(length - 1) == '\'') {
                return str.substring(1, length -1);
            }
        }

        return str;
    }


    /**
     * Every class-based builder goes through here, so a class without cached table info fails with
     * IllegalArgumentException.
     */
    public static TableInfo<?> getTableInfo(Class<? extends TableEntry> tableClass) {
        TableInfo<?> tableInfo = TableInfoCache.getInstance().getTableInfo(tableClass);
        if(tableInfo == null) {
            throw new IllegalArgumentException("Class " + tableClass.getSimpleName() + " is not a valid TableEntry");
        }
        return tableInfo;
    }

    /**
     * Plain and unique indexes are grouped in separate maps, so an index name used under both
     * kinds yields two statements, with all plain ones listed first. The raw tableName is used for
     * name prefixes, so a null tableName leaves index names unprefixed while ON still uses the
     * TableInfo name.
     */
    public static List<String> getCreateIndexStatements(Class<? extends TableEntry> tableClass, String tableName) {
        List<String> result = new ArrayList<String>();
        TableInfo<?> tableInfo = DatabaseUtils.getTableInfo(tableClass);

        Map<String, List<IndexInfo>> indexMap = new HashMap<String, List<IndexInfo>>();
        Map<String, List<IndexInfo>> uniIndexMap = new HashMap<String, List<IndexInfo>>();
        for (ColumnInfo column: tableInfo.getColumns()) {
            addIndexInfo(tableName, column, indexMap, false);
            addIndexInfo(tableName, column, uniIndexMap, true);
        }

        String realTableName = TextUtils.isEmpty(tableName) ? tableInfo.getTableName() : tableName;
        addCreateIndexStatements(realTableName, result, indexMap, false);
        addCreateIndexStatements(realTableName, result, uniIndexMap, true);
        return result;
    }

    private static void addCreateIndexStatements(String tableName, List<String> result, Map<String, List<IndexInfo>> indexMap, boolean isUniqueIndex) {
        StringBuilder sb = new StringBuilder(128);
        Comparator<IndexInfo> infoComparator = new Comparator<IndexInfo>() {
            @Override
            public int compare(IndexInfo lhs, IndexInfo rhs) {
                // Orders columns by ascending seq; Collections.sort is stable, so columns with
                // equal seq keep the order they were added in.
                return lhs.seq - rhs.seq;
            }
        };


        // Statements come out in HashMap iteration order, which is undefined across indexes. For
        // example, index idx on table t with b:1 and a:2 gives CREATE INDEX IF NOT EXISTS t_idx ON
        // 't'(b,a).
        for (Map.Entry<String, List<IndexInfo>> indexEntry: indexMap.entrySet()) {
            sb.append("CREATE ");
            if(isUniqueIndex) {
                sb.append("UNIQUE ");
            }
            sb.append("INDEX IF NOT EXISTS ");
            sb.append(indexEntry.getKey());
            sb.append(" ON ");
            DatabaseUtils.appendEscapedString(sb, tableName);
            sb.append('(');
            List<IndexInfo> columns = indexEntry.getValue();
            Collections.sort(columns, infoComparator);

            boolean first = true;
            for (IndexInfo column: columns) {
                if (first) {
                    first = false;
                } else {
                    sb.append(",");
                }
                sb.append(column.columnName);
            }
            sb.append(')');

            result.add(sb.toString());
            sb.setLength(0);
        }
    }

    /**
     * Each spec is name or name:seq. An empty spec or one starting with a colon is skipped, and a
     * missing or unparsable seq becomes 0. The trimmed name gets the table name and an underscore
     * in front when tableName is not null, so idx:2 on column a of table t adds (a, 2) under
     * t_idx.
     */
    private static void addIndexInfo(String tableName, ColumnInfo column, Map<String, List<IndexInfo>> indexMap, boolean isUniqueIndex) {

        String[] indexs = isUniqueIndex ? column.uniqueIndexes : column.indexes;

        if (indexs != null) {
            for (String index: indexs) {
                if (!TextUtils.isEmpty(index)) {
                    String name;
                    int seq;
                    int idx = index.indexOf(":");
                    if (idx == 0) {
                        continue;
                    }

                    if (idx == -1) {
                        name = index;
                        seq = 0;
                    } else {
                        name = index.substring(0, idx);
                        seq = DatabaseUtils.toInt(index.substring(idx+1));
                    }
                    name = name.trim();
                    if(tableName != null) {
                        name = tableName + "_" + name;
                    }

                    List<IndexInfo> columns = indexMap.get(name);
                    if (columns == null) {
                        columns = new ArrayList<IndexInfo>();
                        indexMap.put(name, columns);
                    }
                    columns.add(new IndexInfo(column.name, seq));
                }
            }

        }
    }

    /**
     * One column's place in a named index; seq sets its position once that index's columns are
     * sorted.
     */
    static class IndexInfo {
        String columnName;
        int seq;

        public IndexInfo(String columnName, int seq) {
            this.columnName = columnName;
            this.seq = seq;
        }
    }
}
