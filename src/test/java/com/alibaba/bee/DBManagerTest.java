/*
 * Runs DBManager against SQLite under Robolectric with NoteTableEntry and two subclasses that map
 * to the same tbnote table with one extra column each. Using a class creates its table on first
 * use from its annotations, and checkTable compares an existing table with a class, adding columns
 * when SQLite allows. Each test uses its own database name, so no test sees another's tables.
 */
package com.alibaba.bee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.bee.impl.table.DBColumn;
import com.alibaba.bee.impl.table.DBTable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    /** NoteTableEntry after a release that added a column. */
    @DBTable(name = NoteTableEntry.TABLE_NAME)
    public static class NoteTableEntryV2 extends NoteTableEntry {
        /**
         * The default of 0 lets SQLite add this column to a table that already holds rows.
         */
        @DBColumn(name = "recall", sort = 5, defaultValue = "0")
        public int recall;
    }

    /** A column SQLite cannot add to a table with rows: NOT NULL without a default. */
    @DBTable(name = NoteTableEntry.TABLE_NAME)
    public static class NoteTableEntryV3 extends NoteTableEntry {
        /**
         * NOT NULL with no default, which SQLite cannot add to a table with rows.
         */
        @DBColumn(name = "owner", sort = 5, nullable = false)
        public long owner;
    }

    private final DBManager db = DBManager.getInstance();

    @Before
    public void init() {
        db.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns the new row id from an INSERT compiled from NoteTableEntry's columns, with type
     * fixed at 2; the first call on a database creates tbnote, and the finally closes the
     * statement even when the insert throws.
     */
    private static long insert(String dbName, String cid, long mid, String content) {
        SQLiteStatement statement = DBManager.getInstance().compileStatement(dbName, NoteTableEntry.class,
                DatabaseUtils.getInsertStatement(NoteTableEntry.class, NoteTableEntry.TABLE_NAME));
        try {
            NoteTableEntry entry = new NoteTableEntry();
            entry.cid = cid;
            entry.mid = mid;
            entry.type = 2;
            entry.content = content;
            entry.bindArgs(statement);
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    private List<String> master(String dbName, String type) {
        List<String> names = new ArrayList<String>();
        Cursor cursor = db.queryRaw(dbName, null, "SELECT name FROM sqlite_master WHERE type=? ORDER BY name",
                new String[]{type});
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }

    /**
     * Queries through NoteTableEntry, so a missing tbnote is created again instead of the query
     * failing.
     */
    private int count(String dbName) {
        Cursor cursor = db.query(dbName, NoteTableEntry.class, NoteTableEntry.TABLE_NAME, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void tableCheckerCreatesTableAndIndexes() {
        // Nothing has touched this database yet, so tbnote does not exist.
        assertEquals(DBManager.TABLE_NOT_EXIST, db.checkTable("create", NoteTableEntry.TABLE_NAME, NoteTableEntry.class));
        insert("create", "c1", 1, "x");

        assertTrue(master("create", "table").contains(NoteTableEntry.TABLE_NAME));
        // Index names join the table name and the indexName part before the colon: idx_note_mid
        // becomes tbnote_idx_note_mid.
        assertTrue(master("create", "index").containsAll(List.of("tbnote_idx_note_mid", "tbnote_idx_note_cid_mid")));
        Cursor cursor = db.queryRaw("create", null, "SELECT * FROM tbnote", null);
        // _id comes first, then columns by sort 1 to 4, so cid precedes mid although mid is
        // declared first.
        assertArrayEquals(new String[]{"_id", "cid", "mid", "type", "content"}, cursor.getColumnNames());
        cursor.close();
        assertEquals(DBManager.TABLE_STATUS_OK, db.checkTable("create", NoteTableEntry.TABLE_NAME, NoteTableEntry.class));
    }

    @Test
    public void insertedRowComesBackThroughQuery() {
        // A null content binds and reads back as null.
        long id = insert("query", "c1", 7, null);

        Cursor cursor = db.query("query", NoteTableEntry.class, NoteTableEntry.TABLE_NAME,
                DatabaseUtils.getColumnNames(NoteTableEntry.class), "cid=?", new String[]{"c1"}, null, null);
        assertTrue(cursor.moveToNext());
        NoteTableEntry entry = new NoteTableEntry();
        entry.fillWithCursor(cursor);
        cursor.close();
        assertEquals(id, entry._id);
        assertEquals("c1", entry.cid);
        assertEquals(7, entry.mid);
        assertEquals(2, entry.type);
        assertNull(entry.content);
    }

    @Test
    public void rowIsUpdatedAndDeleted() {
        insert("write", "c1", 1, "old");
        ContentValues values = new ContentValues();
        values.put("content", "new");

        // update and delete return the number of rows touched; the one row matches both mid 1 and
        // cid c1.
        assertEquals(1, db.update("write", NoteTableEntry.class, NoteTableEntry.TABLE_NAME, values, "mid=?", new String[]{"1"}));
        Cursor cursor = db.query("write", NoteTableEntry.class, NoteTableEntry.TABLE_NAME, new String[]{"content"},
                null, null, null, null);
        assertTrue(cursor.moveToNext());
        assertEquals("new", cursor.getString(0));
        cursor.close();
        assertEquals(1, db.delete("write", NoteTableEntry.class, NoteTableEntry.TABLE_NAME, "cid=?", new String[]{"c1"}));
        assertEquals(0, count("write"));
    }

    @Test
    public void transactionRollsBackOnFailure() {
        insert("tx", "c0", 0, null);
        final List<String> events = new ArrayList<String>();
        try {
            db.execInTransaction("tx", new Runnable() {
                @Override
                public void run() {
                    insert("tx", "c1", 1, null);
                    // The throw must roll back the c1 insert and reach the caller, where the catch
                    // below expects it.
                    throw new IllegalStateException("fails");
                }
            }, new SQLiteTransactionListener() {
                public void onBegin() { events.add("begin"); }
                public void onCommit() { events.add("commit"); }
                public void onRollback() { events.add("rollback"); }
            });
            fail();
        } catch (IllegalStateException expected) {
        }
        // Only the c0 row, committed before the transaction, remains; the listener saw begin and
        // rollback, never commit.
        assertEquals(1, count("tx"));
        assertEquals(List.of("begin", "rollback"), events);
    }

    @Test
    public void tableListenerHearsOfCreation() {
        final List<String> events = new ArrayList<String>();
        DBTableListener listener = new DBTableListener() {
            public void onCreate(String database, String table) { events.add("create " + table + "@" + database); }
            public void onAlter(String database, String table) { events.add("alter " + table + "@" + database); }
        };
        db.registerTableListener(listener);
        insert("listen", "c1", 1, null);
        // tbnote already exists by now, so no second onCreate fires, and the listener is gone
        // before listen2 creates its table.
        insert("listen", "c2", 2, null);
        db.unregisterTableListener(listener);
        insert("listen2", "c1", 1, null);

        assertEquals(List.of("create tbnote@listen"), events);
    }

    @Test
    public void tableOfAnEntryThatGainedAColumnIsUpgraded() {
        // Built by raw SQL from the old class, so checkTable below meets a table without recall
        // that already holds a row.
        db.execRaw("upgrade", DatabaseUtils.getCreateTableStatement(NoteTableEntry.class, NoteTableEntry.TABLE_NAME));
        db.execRaw("upgrade", "INSERT INTO tbnote(cid, mid) VALUES (?, ?)", new Object[]{"c1", 1});
        final List<String> events = new ArrayList<String>();
        DBTableListener listener = new DBTableListener() {
            public void onCreate(String database, String table) { events.add("create"); }
            public void onAlter(String database, String table) { events.add("alter " + table); }
        };
        db.registerTableListener(listener);
        int status = db.checkTable("upgrade", NoteTableEntry.TABLE_NAME, NoteTableEntryV2.class);
        db.unregisterTableListener(listener);

        assertEquals(DBManager.TABLE_COLUMN_ALTERED, status);
        // The upgrade is reported as an alter, not a create.
        assertEquals(List.of("alter tbnote"), events);
        Cursor cursor = db.query("upgrade", NoteTableEntryV2.class, NoteTableEntry.TABLE_NAME,
                DatabaseUtils.getColumnNames(NoteTableEntryV2.class), null, null, null, null);
        assertTrue(cursor.moveToNext());
        NoteTableEntryV2 entry = new NoteTableEntryV2();
        // Setting 9 first shows the 0 below was read from the cursor: the column default filled
        // the old row.
        entry.recall = 9;
        entry.fillWithCursor(cursor);
        cursor.close();
        assertEquals("c1", entry.cid);
        assertEquals(0, entry.recall);
    }

    @Test
    public void createdTableKeepsTheDeclaredConstraints() {
        insert("rules", "c1", 1, null);
        // Reinserting cid c1 and mid 1 with the conflict-ignoring insert hits the unique (cid,
        // mid) index, so executeInsert returns -1.
        SQLiteStatement ignore = db.compileStatement("rules", NoteTableEntry.class,
                DatabaseUtils.getInsertWithOnConflict(NoteTableEntry.class, NoteTableEntry.TABLE_NAME, DatabaseUtils.CONFLICT_IGNORE));
        NoteTableEntry duplicate = new NoteTableEntry();
        duplicate.cid = "c1";
        duplicate.mid = 1;
        duplicate.bindArgs(ignore);
        assertEquals(-1, ignore.executeInsert());
        ignore.close();

        ContentValues values = new ContentValues();
        values.put("mid", 2);
        // Without cid the NOT NULL constraint fails and insert returns -1; with cid c1 and mid 2
        // the pair is new.
        assertEquals(-1, db.insert("rules", NoteTableEntry.class, NoteTableEntry.TABLE_NAME, values));
        values.put("cid", "c1");
        assertTrue(db.insert("rules", NoteTableEntry.class, NoteTableEntry.TABLE_NAME, values) > 0);
        Cursor cursor = db.query("rules", NoteTableEntry.class, NoteTableEntry.TABLE_NAME, new String[]{"type"},
                "mid=2", null, null, null);
        assertTrue(cursor.moveToNext());
        // type was never put, so its declared default of 1 is stored.
        assertEquals(1, cursor.getInt(0));
        cursor.close();
    }

    @Test
    public void droppedTableIsCreatedAgainOnNextUse() {
        insert("drop", "c1", 1, null);
        // Dropped behind DBManager's back; count still gets 0 because the query recreates the
        // table.
        db.execRaw("drop", DatabaseUtils.getDropTableStatement(NoteTableEntry.TABLE_NAME));
        assertEquals(0, count("drop"));
    }

    @Test
    public void refusedUpgradeLeavesTheTableUnusedAndIsTriedAgain() {
        db.execRaw("refused", DatabaseUtils.getCreateTableStatement(NoteTableEntry.class, NoteTableEntry.TABLE_NAME));
        db.execRaw("refused", "INSERT INTO tbnote(cid, mid) VALUES (?, ?)", new Object[]{"c1", 1});

        // SQLite cannot add owner to the populated table, so the check reports
        // TABLE_COLUMN_NOT_MATCH.
        assertEquals(DBManager.TABLE_COLUMN_NOT_MATCH, db.checkTable("refused", NoteTableEntry.TABLE_NAME, NoteTableEntryV3.class));
        // Insert through the refused class returns 0, not a row id.
        assertEquals(0, db.insert("refused", NoteTableEntryV3.class, NoteTableEntry.TABLE_NAME, new ContentValues()));
        // The refusal is not remembered: a later check against V2 still alters the table.
        assertEquals(DBManager.TABLE_COLUMN_ALTERED, db.checkTable("refused", NoteTableEntry.TABLE_NAME, NoteTableEntryV2.class));
    }

    @Test
    public void encryptionWithoutItsNativeLibraryIsRefusedAndTheDataStaysReadable() {
        insert("plain", "c1", 1, null);
        try {
            // Without the native library this throws IllegalStateException, and the existing plain
            // data stays readable.
            db.setCryptEnabled(true);
            fail("encryption reported on without its library");
        } catch (IllegalStateException expected) {
            assertEquals(1, count("plain"));
        }
    }
}
