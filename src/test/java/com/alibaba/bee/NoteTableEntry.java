/*
 * Declares the tbnote table the DB tests use: sort fixes column order, indexName and
 * uniqueIndexName name indexes, and nullable and defaultValue become column constraints.
 */
package com.alibaba.bee;

import com.alibaba.bee.impl.table.BaseTableEntry;
import com.alibaba.bee.impl.table.DBColumn;
import com.alibaba.bee.impl.table.DBTable;

/**
 * A table entry declared as the IM tables are (MessageTableEntry, UserEntry, FollowTableEntry).
 */
@DBTable(name = NoteTableEntry.TABLE_NAME)
public class NoteTableEntry extends BaseTableEntry {

    public static final String TABLE_NAME = "tbnote";

    /**
     * mid and cid share the unique index idx_note_cid_mid, cid marked 1 and mid 2, so a second row
     * with the same pair conflicts.
     */
    @DBColumn(name = "mid",
            sort = 2,
            indexName = "idx_note_mid:1",
            uniqueIndexName = "idx_note_cid_mid:2",
            nullable = false)
    public long mid;

    @DBColumn(name = "cid",
            sort = 1,
            uniqueIndexName = "idx_note_cid_mid:1",
            nullable = false)
    public String cid;

    @DBColumn(name = "type",
            sort = 3,
            defaultValue = "1")
    public int type;

    @DBColumn(name = "content",
            sort = 4)
    public String content;

    /**
     * Resets each field to what a new row gets, including type's default of 1.
     */
    public void clear() {
        cid = null;
        mid = 0;
        type = 1;
        content = null;
    }
}
