/*
 * Maps a request waiting to be resent onto a row of the tb_sync table, with operation and tag as
 * required columns.
 */
package com.alibaba.wukong.sync;

import com.alibaba.bee.impl.table.BaseTableEntry;
import com.alibaba.bee.impl.table.DBColumn;
import com.alibaba.bee.impl.table.DBTable;

/**
 * A row of tb_sync: one request waiting to be resent.
 */
@DBTable(name = "tb_sync")
public class SyncEntry extends BaseTableEntry {

    /**
     * Both columns share the unique index idx_sync_op_tag, operation first and tag second, so the
     * table holds one row per operation and tag pair.
     */
    @DBColumn(name = "operation", nullable = false, sort = 1, uniqueIndexName = "idx_sync_op_tag:1")
    public String operation;

    @DBColumn(name = "tag", nullable = false, sort = 2, uniqueIndexName = "idx_sync_op_tag:2")
    public String tag;

    @DBColumn(name = "retry", sort = 3)
    public int retry;

    @DBColumn(name = "payload", sort = 4)
    public String payload;

    @DBColumn(name = "time", sort = 5)
    public long time;

    @DBColumn(name = "extras", sort = 6)
    public String extras;

    @DBColumn(name = "timeout", sort = 7)
    public long timeout;

    @DBColumn(name = "headers", sort = 8)
    public String headers;

    /**
     * Puts every column back to null or zero.
     */
    @Override
    public void clear() {
        operation = null;
        tag = null;
        retry = 0;
        payload = null;
        time = 0;
        extras = null;
        timeout = 0;
        headers = null;
    }
}
