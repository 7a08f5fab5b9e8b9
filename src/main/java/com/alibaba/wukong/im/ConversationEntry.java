package com.alibaba.wukong.im;

import com.alibaba.bee.impl.table.BaseTableEntry;
import com.alibaba.bee.impl.table.DBColumn;
import com.alibaba.bee.impl.table.DBTable;

/**
 * IM session list
 */
@DBTable(name= ConversationEntry.TABLE_NAME)
public class ConversationEntry extends BaseTableEntry {
    public static final String TABLE_NAME = "tbconversation";

    /**
     * Conversation id
     */
    @DBColumn(uniqueIndexName = "idx_convertab_cid:1", sort = 1, name = "cid", nullable = false)
    public String cid;

    /**
     * Tag value
     */
    @DBColumn(sort = 2, name = "tag")
    public long tag;

    /**
     * Conversation type
     */
    @DBColumn(sort = 3, name = "type")
    public int type;

    /**
     * Conversation title
     */
    @DBColumn(sort = 4, name = "title")
    public String title;

    /**
     * Last message Id
     */
    @DBColumn(sort = 5, name = "lastMid")
    public long lastMid;

    /**
     * Conversation icon
     */
    @DBColumn(sort = 6, name = "icon")
    public String icon;

    /**
     * Unread message count
     */
    @DBColumn(sort = 7, name = "unreadCount", defaultValue = "0")
    public int unreadCount;

    /**
     * Draft
     */
    @DBColumn(sort = 8, name = "draftContent")
    public String draftContent;

    /**
     * Conversation status
     */
    @DBColumn(sort = 9, name = "status")
    public int status;

    /**
     * Member count
     */
    @DBColumn(sort = 10, name = "memberCount")
    public int memberCount;

    @DBColumn(sort = 11, name = "ext")
    public String ext;

    @DBColumn(sort = 12, name = "memberExt")
    public String memberExt;

    /**
     * The time when the conversation is created
     */
    @DBColumn(sort = 13, name = "createAt")
    public long createAt;

    /**
     * Conversation notification status
     */
    @DBColumn(sort = 14, name = "isNotification", defaultValue = "1")
    public int isNotification;

    /**
     * Whether there are unread messages which at me
     */
    @DBColumn(sort = 15, name = "atStatus", defaultValue = "0")
    public int atStatus;

    /**
     * Local extra data on session (json string)
     */
    @DBColumn(sort = 16, name = "desc")
    public String desc;

    /**
     * Top flag
     */
    @DBColumn(sort = 17, name = "top", defaultValue = "0")
    public long top;

    /**
     * Last modified time
     */
    @DBColumn(sort = 18, name = "lastModify", defaultValue = "0")
    public long lastModify;

    /**
     * Conversation notification sound
     */
    @DBColumn(sort = 19, name = "notificationSound")
    public String notificationSound;

    /**
     * Conversation authority status
     */
    @DBColumn(sort = 20, name = "authority", defaultValue = "0")
    public int authority;

    /**
     * Members(json string)
     */
    @DBColumn(sort = 21, name = "members")
    public String members;

    /**
     * Member limit
     */
    @DBColumn(sort = 22, name = "memberLimit")
    public int memberLimit;

    /**
     * Group category
     */
    @DBColumn(sort = 23, name = "category")
    public int category;

    public void clear() {
        cid = null;
        tag = 0;
        type = 0;
        title = null;
        lastMid = 0;
        icon = null;
        unreadCount = 0;
        draftContent = null;
        status = 0;
        memberCount = 0;
        ext = null;
        memberExt = null;
        createAt = 0;
        isNotification = 1;
        atStatus = 0;
        desc = null;
        top = 0;
        lastModify = 0;
        notificationSound = null;
        authority = 0;
        members = null;
        memberLimit = 0;
        category = 0;
    }
}
