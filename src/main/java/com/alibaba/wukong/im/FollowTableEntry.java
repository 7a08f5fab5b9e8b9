/*
 * Describes the tbfollow table. Each row holds a status, a tag and a last-modified time, and the
 * unique index on openId allows one row per openId. The sort values fix the column order that
 * FollowDatabase.fromCursor reads by position.
 */
package com.alibaba.wukong.im;

import com.alibaba.bee.impl.table.BaseTableEntry;
import com.alibaba.bee.impl.table.DBColumn;
import com.alibaba.bee.impl.table.DBTable;

/**
 * 关注关系存放的数据表
 */
@DBTable(name = FollowTableEntry.TABLE_NAME)
public class FollowTableEntry extends BaseTableEntry {
    public static final String TABLE_NAME = "tbfollow";

    /**
     * 关注的关系网id
     */
    @DBColumn(name = "openId", nullable = false, sort = 1, uniqueIndexName = "idx_follow_openId:1")
    public long openId;

    /**
     * 关注关系状态
     */
    @DBColumn(name = "status", nullable = false, sort = 2)
    public long status;

    /**
     * tag分组
     */
    @DBColumn(name = "tag", nullable = false, sort = 3)
    public long tag;

    /**
     * 关系最后一次修改时间
     */
    @DBColumn(name = "lastModify", nullable = false, sort = 4)
    public long lastModify;

    /**
     * Called by bulkReplace after each row, so the reused entry starts every row from these
     * values. status resets to -1, not 0.
     */
    public void clear() {
        openId = 0L;
        status = -1L;
        tag = 0L;
        lastModify = 0L;
    }
}
