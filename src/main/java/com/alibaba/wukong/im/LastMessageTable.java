/*
 * Maps a conversation's latest message onto rows of the bee table tblastmsg through annotated
 * fields, where each field's sort number gives its column position. clear resets the fields it
 * names to their column defaults so one object can be reused for another row.
 */
package com.alibaba.wukong.im;

import com.alibaba.bee.impl.table.BaseTableEntry;
import com.alibaba.bee.impl.table.DBColumn;
import com.alibaba.bee.impl.table.DBTable;

/**
 * A conversation's latest message: the columns of {@link MessageTableEntry} in the same order
 * (MessageDao reads both by position), one row per conversation.
 */
@DBTable(name = LastMessageTable.TABLE_NAME)
public class LastMessageTable extends BaseTableEntry {

    public static final String TABLE_NAME = "tblastmsg";

    /**
     * The sort numbers must match those of MessageTableEntry because reads go by position, so
     * inserting a column in the middle shifts every later one in both classes.
     */
    @DBColumn(name = "cid",
            sort = 1,
            uniqueIndexName = "idx_lastmsg_cid:1",
            nullable = false)
    public String cid;

    @DBColumn(name = "localId",
            sort = 2)
    public String localId;

    /**
     * This column is non-null with no default, so every insert must supply it.
     */
    @DBColumn(name = "mid",
            sort = 3,
            nullable = false)
    public long mid;

    @DBColumn(name = "senderId",
            sort = 4,
            nullable = false)
    public long senderId;

    /**
     * A default of 1 is also the value clear restores, keeping a fresh row and a cleared object
     * alike.
     */
    @DBColumn(name = "type",
            sort = 5,
            defaultValue = "1")
    public int type;

    @DBColumn(name = "creatorType",
            sort = 6,
            defaultValue = "1")
    public int creatorType;

    @DBColumn(name = "createdAt",
            sort = 7,
            nullable = false)
    public long createdAt;

    @DBColumn(name = "lastModify",
            sort = 8,
            nullable = false)
    public long lastModify;

    @DBColumn(name = "messageStatus",
            sort = 9,
            defaultValue = "0")
    public int messageStatus;

    @DBColumn(name = "unreadCount",
            sort = 10,
            defaultValue = "0")
    public int unreadCount;

    @DBColumn(name = "totalCount",
            sort = 11,
            defaultValue = "0")
    public int totalCount;

    @DBColumn(name = "contentType",
            sort = 12,
            defaultValue = "1")
    public int contentType;

    @DBColumn(name = "content",
            sort = 13)
    public String content;

    @DBColumn(name = "tag",
            sort = 14)
    public long tag;

    @DBColumn(name = "extension",
            sort = 15)
    public String extension;

    @DBColumn(name = "memberTag",
            sort = 16)
    public long memberTag;

    @DBColumn(name = "memberExtension",
            sort = 17)
    public String memberExtension;

    /**
     * isRead defaults to 1, not 0, both in the column and in clear.
     */
    @DBColumn(name = "isRead",
            sort = 18,
            defaultValue = "1")
    public int isRead;

    @DBColumn(name = "ext",
            sort = 19)
    public String ext;

    @DBColumn(name = "recall",
            sort = 20,
            defaultValue = "0")
    public int recall;

    /**
     * This is the last position, 21; a new column would take 22 here and in MessageTableEntry
     * alike.
     */
    @DBColumn(name = "sentlocaltime",
            sort = 21,
            defaultValue = "0")
    public long sentLocalTime;

    /**
     * Resets each named field to the default in its annotation, for example type, creatorType,
     * contentType and isRead to 1, so a reused object does not carry over values from the previous
     * row.
     */
    public void clear() {
        cid = null;
        localId = null;
        mid = 0;
        senderId = 0;
        type = 1;
        creatorType = 1;
        createdAt = 0;
        lastModify = 0;
        messageStatus = 0;
        unreadCount = 0;
        totalCount = 0;
        contentType = 1;
        content = null;
        tag = 0;
        extension = null;
        memberTag = 0;
        memberExtension = null;
        isRead = 1;
        ext = null;
        recall = 0;
    }
}
