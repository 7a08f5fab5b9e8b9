/*
 * Checks how DatabaseUtils reads table names out of SQL text, and that it refuses to build a
 * CREATE TABLE for an entry with no table name.
 */
package com.alibaba.bee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.alibaba.bee.impl.table.BaseTableEntry;
import com.alibaba.bee.impl.table.DBColumn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilsTest {

    /**
     * Has a column but no DBTable annotation, so with a null table name there is no table to
     * create.
     */
    public static class Untitled extends BaseTableEntry {
        @DBColumn(name = "a", sort = 1)
        public long a;

        public void clear() {
        }
    }

    @Test
    public void tableNameIsReadFromTheStatementsTheCheckerSees() {
        // The name is found in the generated conflict-ignoring and plain inserts, a REPLACE with a
        // quoted name, a select with a double space and a drop statement ending in a semicolon; a
        // DELETE yields null.
        assertEquals("tbnote", DatabaseUtils.getTableName(
                DatabaseUtils.getInsertWithOnConflict(NoteTableEntry.class, "tbnote", DatabaseUtils.CONFLICT_IGNORE)));
        assertEquals("tbnote", DatabaseUtils.getTableName(DatabaseUtils.getInsertStatement(NoteTableEntry.class, "tbnote")));
        assertEquals("tbnote", DatabaseUtils.getTableName("REPLACE INTO 'tbnote'(cid) VALUES (?)"));
        assertEquals("tbnote", DatabaseUtils.getTableName("select cid from  tbnote where mid=1"));
        assertEquals("tbnote", DatabaseUtils.getTableName(DatabaseUtils.getDropTableStatement("tbnote") + ";"));
        assertNull(DatabaseUtils.getTableName("DELETE FROM 'tbnote'"));
    }

    @Test
    public void entryWithoutTableIsRejected() {
        try {
            DatabaseUtils.getCreateTableStatement(Untitled.class, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
