/*
 * Stores and reads chat messages in a SQLite table per conversation, each named by
 * MessageTable.getTableName. Writers turn a MessageImpl into a row through fillEntry, for compiled
 * inserts, or fillContentValues, for ContentValues. Readers turn each cursor row back into a
 * MessageImpl through fromCursor, which reads columns by position. The insert paths throw
 * IMException when getDbNameIfAvailable gives no database; the other paths return 0, null or an
 * empty list. Range queries page by createdAt and use mid to leave out a boundary message.
 */
package com.alibaba.wukong.im;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.bee.DBManager;
import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.SQLiteStatement;
import com.alibaba.wukong.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDao extends DatabaseUtils2 {

    MessageDao() {
        super();
    }

    /**
     * Inserts one message under the ignore-on-conflict rule and returns the row id from
     * executeInsert. It returns 0 without touching the database when message is null or cid is
     * empty, but the database check comes first, so an unavailable database throws even for null
     * input.
     */
    protected long insertMessage(String cid, MessageImpl message) throws IMException {
        String dbName = getDbNameIfAvailable();
        if (dbName == null) {
            throw new IMException("database not writable");
        }

        long ret = 0;
        if (message == null || TextUtils.isEmpty(cid)) {
            return ret;
        }

        SQLiteStatement statement = null;
        try {
            statement = DBManager.getInstance().compileStatement(dbName, MessageTableEntry.class,
                    DatabaseUtils.getInsertWithOnConflict(MessageTableEntry.class,
                            MessageTable.getTableName(cid), DatabaseUtils.CONFLICT_IGNORE));
            MessageTableEntry msgTabEntry = new MessageTableEntry();
            MessageDao.fillEntry(cid, message, msgTabEntry);
            msgTabEntry.bindArgs(statement);
            ret = statement.executeInsert();
            statement.clearBindings();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return ret;
    }

    /**
     * Deletes every row of the conversation's table, since the where clause is null, and returns
     * the number removed.
     */
    protected int clearConversation(String cid) {
        int ret = 0;
        if (!TextUtils.isEmpty(cid)) {
            String dbName = getCurrentDbName();
            if (dbName != null) {
                ret = DBManager.getInstance().delete(dbName, MessageTableEntry.class,
                        MessageTable.getTableName(cid), null, null);
            }
        }
        return ret;
    }

    /**
     * Removes the row with this mid and returns 0 for an empty cid, no open database, or no
     * matching row.
     */
    protected int deleteMessage(String cid, long mid) {
        int ret = 0;
        if (!TextUtils.isEmpty(cid)) {
            String dbName = getCurrentDbName();
            if (dbName != null) {
                ret = DBManager.getInstance().delete(dbName, MessageTableEntry.class,
                        MessageTable.getTableName(cid), "mid" + "=?",
                        new String[] {Long.toString(mid)});
            }
        }
        return ret;
    }

    protected int deleteMessages(String cid, List<Long> mids) {
        int ret = 0;
        String dbName = getCurrentDbName();
        // Guard needed before building the IN clause, which binds mids.get(0) unconditionally and
        // so needs a non-empty list.
        if (dbName == null || TextUtils.isEmpty(cid) || mids == null || mids.isEmpty()) {
            return ret;
        }

        StringBuilder sb = new StringBuilder();
        String[] selectionArgs = buildMidInClause(mids, sb);
        ret = DBManager.getInstance().delete(dbName, MessageTableEntry.class,
                MessageTable.getTableName(cid), sb.toString(), selectionArgs);
        return ret;
    }

    /**
     * Bulk insert inside one transaction, reusing one compiled statement and one entry object for
     * every message. It returns only the messages whose insert gave a positive row id, so rows
     * skipped by the ignore-on-conflict rule are left out. It returns null when messages is null
     * or cid is empty, and throws IMException when no database is available.
     */
    protected ArrayList<MessageImpl> insertMessages(String cid, Collection<MessageImpl> messages)
            throws IMException {
        String dbName = getDbNameIfAvailable();
        if (dbName == null) {
            throw new IMException("database not writable");
        }
        ArrayList<MessageImpl> msgs = null;
        int inserted = 0;
        if (messages != null && !TextUtils.isEmpty(cid)) {
            SQLiteStatement statement = null;
            String tbName = MessageTable.getTableName(cid);
            msgs = new ArrayList<MessageImpl>();
            try {
                DBManager.getInstance().beginTransaction(dbName);
                statement = DBManager.getInstance().compileStatement(dbName,
                        MessageTableEntry.class,
                        DatabaseUtils.getInsertWithOnConflict(MessageTableEntry.class, tbName, DatabaseUtils.CONFLICT_IGNORE));
                MessageTableEntry msgTabEntry = new MessageTableEntry();
                for (MessageImpl msg : messages) {
                    if (msg != null) {
                        MessageDao.fillEntry(cid, msg, msgTabEntry);
                        msgTabEntry.bindArgs(statement);
                        long res = statement.executeInsert();
                        statement.clearBindings();
                        // fillEntry sets contentType and content only when a message has content,
                        // so clearing here keeps one message's content from carrying over to a
                        // later message without content.
                        msgTabEntry.clear();
                        if (res > 0) {
                            msgs.add(msg);
                            inserted++;
                        }
                    }
                }
                TraceLog.logInfo("[TAG] MsgDB bulkInsert", "[DB] bulk insert cid=" + cid
                        + " sz=" + inserted);
                // Marked successful only after the loop finishes without throwing; on an exception
                // the finally block ends the transaction without this mark.
                DBManager.getInstance().setTransactionSuccessful(dbName);
            } finally {
                if (statement != null) {
                    statement.close();
                }
                DBManager.getInstance().endTransaction(dbName);
            }
        }
        return msgs;
    }

    /**
     * Updates the given columns of the row with this mid and returns the number of rows changed;
     * the values go through as they are, so the caller decides which columns change.
     */
    protected int updateMessage(String cid, long mid, ContentValues values) {
        int ret = 0;

        String dbName = getDbNameIfAvailable();
        if (dbName == null || TextUtils.isEmpty(cid)) {
            return ret;
        }

        ret = DBManager.getInstance().update(dbName, MessageTableEntry.class,
                MessageTable.getTableName(cid), values,
                "mid" + "=?", new String[]{Long.toString(mid)});
        return ret;
    }

    /**
     * Sets isRead to the READ value for all listed mids in one UPDATE with an IN clause;
     * buildMidInClause drops null entries after the first.
     */
    protected int markAsRead(String cid, List<Long> mids) {
        int ret = 0;

        String dbName = getDbNameIfAvailable();
        if (dbName == null || TextUtils.isEmpty(cid) || mids == null || mids.isEmpty()) {
            return ret;
        }

        StringBuilder sb = new StringBuilder();
        String[] selectionArgs = buildMidInClause(mids, sb);

        ContentValues values = new ContentValues();
        values.put("isRead", Message.ReadStatus.READ.typeValue());
        ret = DBManager.getInstance().update(dbName, MessageTableEntry.class,
                MessageTable.getTableName(cid), values, sb.toString(), selectionArgs);
        return ret;
    }

    /** Updates counts, status and sent time of the message matched by sender and local id. **/
    protected int updateMessageCounts(String cid, MessageImpl msg) {
        int ret = 0;

        String dbName = getDbNameIfAvailable();
        if (dbName == null || TextUtils.isEmpty(cid) || msg == null) {
            return ret;
        }

        ContentValues values = new ContentValues();
        values.put("unreadCount", msg.mUnreadCount);
        values.put("totalCount", msg.mTotalCount);
        values.put("messageStatus", msg.mMessageStatus.typeValue());
        values.put("sentlocaltime", msg.mSentLocalTime);
        ret = DBManager.getInstance().update(dbName, MessageTableEntry.class,
                MessageTable.getTableName(cid), values, "senderId" + "=? AND " + "localId"
                + "=?", new String[] {String.valueOf(msg.mSenderId), msg.mLocalId});
        return ret;
    }

    /**
     * Pages a conversation's messages by createdAt from lastMessage: forward reads ascending from
     * its time, backward reads descending up to it. Filters on content type (when above 0), on
     * sender (when non-zero) and leaving out lastMessage's mid are ANDed in. The returned list is
     * in ascending createdAt order in both directions.
     */
    protected List<MessageImpl> queryMessages(ConversationImpl conversation, MessageImpl lastMessage, int limit,
            boolean isForward, int contentType,
            boolean includeLastMessage, long senderId) {
        List<MessageImpl> messages = null;

        String dbName = getCurrentDbName();
        if (dbName == null || conversation == null
                || TextUtils.isEmpty(conversation.conversationId())) {
            return new ArrayList<MessageImpl>();
        }

        long createdAt = 0;
        long mid = 0;
        // With no anchor, a forward read starts at createdAt 0, so the oldest rows come first, and
        // a backward read starts at Long.MAX_VALUE, so the newest rows come first.
        if (lastMessage != null) {
            createdAt = lastMessage.mCreatedAt;
            mid = lastMessage.mMid;
        } else if (!isForward) {
            createdAt = Long.MAX_VALUE;
        }

        List<String> selectionArgList = new ArrayList<String>();
        selectionArgList.add(String.valueOf(createdAt));
        // here select * from the message table of the cid
        StringBuilder sbSelection = new StringBuilder(64);

        if (isForward) {
            sbSelection.append("createdAt" + ">=?");
        } else {
            sbSelection.append("createdAt" + "<=?");
        }

        if (contentType > 0) {
            sbSelection.append(" AND ").append("contentType" + "=?");
            selectionArgList.add(String.valueOf(contentType));
        }

        // With no lastMessage, mid stays 0, so this only leaves out a row whose mid is 0.
        if (!includeLastMessage) {
            sbSelection.append(" AND ").append("mid" + "!=?");
            selectionArgList.add(String.valueOf(mid));
        }

        if (senderId != 0) {
            sbSelection.append(" AND ").append("senderId" + "=?");
            selectionArgList.add(String.valueOf(senderId));
        }

        // Example: limit 0 gives "0, 20" from the default, and limit 50 gives "0, 50"; the offset
        // is always 0.
        String limitExpr =
                "0, " + ((limit <= 0) ? MessageTable.defaultLimit : limit);

        String sortOrder =
                (isForward) ? ("createdAt ASC")
                        : ("createdAt DESC");
        // A backward page arrives newest first and queryList is told to reverse it, so both
        // directions come back oldest to newest.
        messages = queryList(dbName, sbSelection.toString(),
                selectionArgList.toArray(new String[selectionArgList.size()]), sortOrder,
                limitExpr, conversation, !isForward);
        return messages;
    }

    /**
     * Returns the row with the greatest createdAt in the conversation's table, or null when the
     * table is empty, cid is empty or no database is open.
     */
    public static MessageImpl queryLatest(String cid, ConversationImpl conversation) {
        MessageImpl msg = null;
        if (!TextUtils.isEmpty(cid)) {
            String dbName = getCurrentDbName();
            if (dbName != null) {
                msg = queryFirst(dbName, cid, null, null, "createdAt" + " DESC",
                        "0" + ", " + 1, conversation);
            }
        }
        return msg;
    }

    /**
     * Looks up a single row by mid in the conversation's table; null when absent.
     */
    public MessageImpl queryByMid(String cid, long mid, ConversationImpl conversation) {
        MessageImpl msg = null;
        if (!TextUtils.isEmpty(cid)) {
            String dbName = getCurrentDbName();
            if (dbName != null) {
                msg = queryFirst(
                        dbName,
                        cid,
                        "mid" + "=?",
                        new String[] {Long.toString(mid)}, null,
                        "0" + ", " + 1, conversation);
            }
        }
        return msg;
    }

    /**
     * Finds the row from this sender with this localId; null when none matches, cid is empty or no
     * database is open.
     */
    protected MessageImpl queryBySenderAndLocalId(String cid, long senderId, String localId,
            ConversationImpl conversation) {
        MessageImpl msg = null;
        if (!TextUtils.isEmpty(cid)) {
            String dbName = getCurrentDbName();
            if (dbName != null) {
                msg = queryFirst(
                        dbName,
                        cid,
                        "senderId" + "=? AND "
                        + "localId" + "=?",
                        new String[] {String.valueOf(senderId), localId}, null,
                        "0" + ", " + 1, conversation);
            }
        }
        return msg;
    }

    /**
     * Queries all entry columns of the conversation's table and converts only the first row,
     * returning null for a null or empty cursor. Being static lets queryLatest use it without an
     * instance.
     */
    private static MessageImpl queryFirst(String dbName, String cid,
            String selection, String[] selectionArgs, String sortOrder,
            String limit, ConversationImpl conversation) {
        MessageImpl msg = null;

        Cursor c = null;
        try {
            String tbName = MessageTable.getTableName(cid);
            c = DBManager.getInstance().query(dbName, MessageTableEntry.class, tbName,
                    DatabaseUtils.getColumnNames(MessageTableEntry.class), selection, selectionArgs,
                    sortOrder, limit);
            if (c != null) {
                if (c.moveToNext()) {
                    msg = MessageDao.fromCursor(c, conversation);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return msg;
    }

    /**
     * Converts every returned row through fromCursor into a list, prepending each row when reverse
     * is set, so a descending query comes back ascending. conversation must not be null, since its
     * id picks the table. The cursor is closed in finally even if conversion throws.
     */
    private List<MessageImpl> queryList(String dbName, String selection,
            String[] selectionArgs, String sortOrder,
            String limit, ConversationImpl conversation, boolean reverse) {
        String cid = conversation.conversationId();
        String tbName = MessageTable.getTableName(cid);

        List<MessageImpl> msgList = new ArrayList<MessageImpl>(MessageTable.defaultLimit);
        MessageImpl msg = null;

        Cursor c = null;
        try {
            c = DBManager.getInstance().query(dbName, MessageTableEntry.class, tbName,
                    DatabaseUtils.getColumnNames(MessageTableEntry.class), selection, selectionArgs,
                    sortOrder, limit);
            if (c != null) {
                while (c.moveToNext()) {
                    msg = MessageDao.fromCursor(c, conversation);
                    if (msg != null) {
                        if (reverse) {
                            msgList.add(0, msg);
                        } else {
                            msgList.add(msg);
                        }
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return msgList;
    }

    /**
     * Fetches the rows whose mid is in mids, with the limit set to the list size. No sort order is
     * given, so the list follows whatever order the query returns. It returns null, not an empty
     * list, for empty input or no open database.
     */
    protected List<MessageImpl> queryByMids(ConversationImpl conversation, List<Long> mids) {
        List<MessageImpl> messages = null;

        if (conversation == null || TextUtils.isEmpty(conversation.conversationId()) || mids == null
                || mids.isEmpty()) {
            return messages;
        }

        String dbName = getCurrentDbName();
        if (dbName == null) {
            return messages;
        }

        StringBuilder sb = new StringBuilder();
        int size = mids.size();
        String limit = String.valueOf(size);
        String[] selectionArgs = buildMidInClause(mids, sb);

        messages = queryList(dbName, sb.toString(), selectionArgs, null, limit, conversation, false);
        return messages;
    }

    /**
     * Counts rows whose createdAt lies between the two messages' times, both ends inclusive,
     * leaving out msg1's mid but counting msg2's row; creatorType optionally narrows the rows. The
     * result is negative when msg1.compareTo(msg2) is negative, positive when it is positive, and
     * 0 when they compare equal. Example, if msg1 at time 100 compares below msg2 at time 200:
     * three rows in between plus msg2's row give -4.
     */
    protected int countBetween(String cid, Message msg1, Message msg2,
            Message.CreatorType creatorType) {
        int ret = 0;
        if (TextUtils.isEmpty(cid) || msg1 == null || msg2 == null) {
            return ret;
        }

        String dbName = getCurrentDbName();
        if (dbName == null) {
            return ret;
        }

        int order = msg1.compareTo(msg2);
        if (order == 0) {
            return ret;
        }

        boolean needMinus = false;
        StringBuilder sbSelection = new StringBuilder(32);
        // Both bounds are inclusive; the branches only swap the comparisons, so msg1's time is
        // always the first argument and msg2's the second.
        if (order < 0) {// msg1 < msg2
            needMinus = true;
            sbSelection.append("createdAt" + ">=?").append(" AND ")
                    .append("createdAt" + "<=?");
        } else {// msg1 > msg2;
            sbSelection.append("createdAt" + "<=?").append(" AND ")
                    .append("createdAt" + ">=?");
        }
        sbSelection.append(" AND ").append("mid" + "!=?");

        String[] selectionArgs = null;
        if (creatorType == null) {
            selectionArgs =
                    new String[] {Long.toString(msg1.createdAt()), Long.toString(msg2.createdAt()),
                            Long.toString(msg1.messageId())};
        } else {
            sbSelection.append(" AND ").append("creatorType" + "=?");
            selectionArgs = new String[4];
            selectionArgs[0] = Long.toString(msg1.createdAt());
            selectionArgs[1] = Long.toString(msg2.createdAt());
            selectionArgs[2] = Long.toString(msg1.messageId());
            selectionArgs[3] = Integer.toString(creatorType.typeValue());
        }

        // A single COUNT(_id) column, so the cursor has one row whose column 0 holds the count;
        // the sort order and limit do not change it.
        String[] columns = MessageTable.countColumns;
        String tbName = MessageTable.getTableName(cid);
        Cursor c = DBManager.getInstance().query(dbName, MessageTableEntry.class, tbName,
                columns, sbSelection.toString(),
                selectionArgs, "createdAt" + " ASC", "0,1");
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    ret = c.getInt(0);
                    if (needMinus) {
                        ret = -ret;
                    }
                }
            } finally {
                c.close();
            }
        }
        return ret;
    }

    /**
     * Returns the message offset places away from msg in createdAt order: positive looks later,
     * negative earlier, and 0 returns msg itself. It fetches |offset| rows past msg, leaving out
     * msg's mid and optionally other creator types, and takes the last one. Example: offset -3
     * reads up to three rows descending and returns the third. With fewer rows it returns null
     * unless allowFewer is set; then it returns the farthest row found, or msg when there are
     * none.
     */
    protected Message queryAdjacent(String cid, Message msg, int offset,
            Message.CreatorType creatorType,
            boolean allowFewer, ConversationImpl conversation) {
        Message ret = null;
        if (TextUtils.isEmpty(cid) || msg == null) {
            return ret;
        }

        String dbName = getCurrentDbName();
        if (dbName == null) {
            return ret;
        }

        if (offset == 0) {
            return msg;
        }

        int limit = Math.abs(offset);
        String sortOrder = null;
        String selection = null;
        String[] selectionArgs = null;

        if (offset > 0) { // asc order
            selection =
                    "createdAt" + ">=? AND "
                            + "mid" + "!=?";
            sortOrder = "createdAt" + " ASC";
        } else { // desc order
            selection =
                    "createdAt" + "<=? AND "
                            + "mid" + "!=?";
            sortOrder = "createdAt" + " DESC";
        }

        if (creatorType != null) {
            selection += " AND " + "creatorType" + "=?";
            selectionArgs = new String[3];
            selectionArgs[0] = Long.toString(msg.createdAt());
            selectionArgs[1] = Long.toString(msg.messageId());
            selectionArgs[2] = Integer.toString(creatorType.typeValue());
        } else {
            selectionArgs = new String[2];
            selectionArgs[0] = Long.toString(msg.createdAt());
            selectionArgs[1] = Long.toString(msg.messageId());
        }

        String limitExpr = "0, " + limit;
        String tbName = MessageTable.getTableName(cid);
        Cursor c = null;

        try {
            c = DBManager.getInstance().query(dbName, MessageTableEntry.class, tbName,
                    DatabaseUtils.getColumnNames(MessageTableEntry.class), selection, selectionArgs,
                    sortOrder, limitExpr);
            if (c != null) {
                // Comparing getCount with limit enforces the exact distance; allowFewer skips this
                // check.
                if (allowFewer || c.getCount() == limit) {
                    if (c.moveToLast()) {
                        ret = MessageDao.fromCursor(c, conversation);
                    } else {
                        if (allowFewer) {
                            ret = msg;
                        }
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    /**
     * Appends "mid IN (?,...)" to sb and returns the matching bind arguments. The first element is
     * always bound; later null elements are skipped and the array is trimmed to the count used.
     * Example: [5, null, 7] gives "mid IN (?,?)" with ["5", "7"]. Callers must pass a non-empty
     * list.
     */
    private String[] buildMidInClause(List<Long> mids, StringBuilder sb) {
        String[] selectionArgs = null;
        int size = mids.size();
        selectionArgs = new String[size];
        sb.append("mid" + " IN (");
        sb.append("?");
        selectionArgs[0] = Long.toString(Utils.longValue(mids.get(0)));
        int count = 1;
        for (int i = 1; i < size; ++i) {
            Long mid = mids.get(i);
            if (mid == null) {
                continue;
            }
            selectionArgs[count++] = Long.toString(mid);
            sb.append(",").append("?");
        }
        sb.append(")");
        if (count < size) {
            selectionArgs = Arrays.copyOf(selectionArgs, count);
        }
        return selectionArgs;
    }

    /**
     * Returns null for a null message, otherwise a new ContentValues filled by fillContentValues.
     */
    public static ContentValues toContentValues(String cid, MessageImpl message) {
        if (message == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        MessageDao.fillContentValues(cid, message, values);
        return values;
    }

    /**
     * Copies a message into ContentValues under the table's column names and writes nothing for a
     * null message. It uses the same mapping as fillEntry, so a column change has to be made
     * there, here and in fromCursor.
     */
    public static void fillContentValues(String cid, MessageImpl r, ContentValues values) {
        if (r != null) {
            values.put("cid", cid);
            values.put("localId", r.mLocalId);
            values.put("mid", r.mMid);
            values.put("senderId", r.mSenderId);
            values.put("type", r.mMessageType.typeValue());
            values.put("creatorType", r.mCreatorType.typeValue());
            values.put("createdAt", r.mCreatedAt);
            values.put("lastModify", r.mLastModify);
            // A message still in SENDING state is stored as OFFLINE, so no row holds the SENDING
            // value.
            values.put("messageStatus",
                    (r.mMessageStatus == Message.MessageStatus.SENDING)
                            ? Message.MessageStatus.OFFLINE.typeValue()
                            : r.mMessageStatus
                            .typeValue());
            values.put("unreadCount", r.mUnreadCount);
            values.put("totalCount", r.mTotalCount);
            // Without content, contentType and content are not put at all, so an insert gets the
            // column defaults and an update leaves those columns as they are.
            if (r.mMessageContent != null) {
                values.put("contentType", r.mMessageContent.type());
                values.put("content", r.mMessageContent.toString());
            }
            values.put("tag", r.mTag);
            values.put("extension", Utils.toJson(r.mExtension));
            values.put("memberTag", r.mPrivateTag);
            values.put("memberExtension", Utils.toJson(r.mPrivateExtension));
            values.put("isRead",
                    r.mIsRead ? Message.ReadStatus.READ.typeValue() : Message.ReadStatus.UNREAD
                    .typeValue());
            values.put("recall", r.mRecallStatus);
            values.put("sentlocaltime", r.mSentLocalTime);
            // Four fields go as JSON into the single ext column under the keys atIds, tplId,
            // local_extras and flag, which fromCursor reads back by the same keys; if building the
            // JSON fails, ext is not put.
            JSONObject obj;
            try {
                obj = new JSONObject();
                obj.put("atIds", Utils.toJson(r.mAtOpenIds));
                obj.put("tplId", r.mTemplateId);
                obj.put("local_extras", Utils.toJson(r.mLocalExtras));
                obj.put("flag", r.mFlag);
                values.put("ext", obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same mapping as fillContentValues but into a reusable MessageTableEntry that is then bound
     * to a compiled insert. Content fields are set only when the message has content, which is why
     * insertMessages clears the entry between messages.
     */
    public static void fillEntry(String cid, MessageImpl r, MessageTableEntry values) {
        if (r != null) {
            values.cid = cid;
            values.localId = r.mLocalId;
            values.mid = r.mMid;
            values.senderId = r.mSenderId;
            values.type = r.mMessageType.typeValue();
            values.creatorType = r.mCreatorType.typeValue();
            values.createdAt = r.mCreatedAt;
            values.lastModify = r.mLastModify;
            values.messageStatus =
                    (r.mMessageStatus == Message.MessageStatus.SENDING)
                            ? Message.MessageStatus.OFFLINE.typeValue()
                            : r.mMessageStatus
                            .typeValue();
            values.unreadCount = r.mUnreadCount;
            values.totalCount = r.mTotalCount;
            if (r.mMessageContent != null) {
                values.contentType = r.mMessageContent.type();
                values.content = r.mMessageContent.toString();
            }
            values.tag = r.mTag;
            values.extension = Utils.toJson(r.mExtension);
            values.memberTag = r.mPrivateTag;
            values.memberExtension = Utils.toJson(r.mPrivateExtension);
            values.isRead =
                    r.mIsRead ? Message.ReadStatus.READ.typeValue() : Message.ReadStatus.UNREAD
                            .typeValue();
            values.recall = r.mRecallStatus;
            values.sentLocalTime = r.mSentLocalTime;
            JSONObject obj;
            try {
                obj = new JSONObject();
                obj.put("atIds", Utils.toJson(r.mAtOpenIds));
                obj.put("tplId", r.mTemplateId);
                obj.put("flag", r.mFlag);
                obj.put("local_extras", Utils.toJson(r.mLocalExtras));
                values.ext = obj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a MessageImpl from the current cursor row by column position. The positions equal the
     * sort values declared on MessageTableEntry (localId is 2, sentlocaltime 21), so the cursor
     * must come from a query over that entry's getColumnNames. A COUNT or partial projection
     * cannot be read here. doAfter runs last, after every field is set.
     */
    public static MessageImpl fromCursor(Cursor c, ConversationImpl conversation) {
        if (c == null) {
            return null;
        }

        MessageImpl msg = MessageImpl.newInstance();
        msg.mConversation = conversation;

        msg.mLocalId = c.getString(2);
        msg.mMid = c.getLong(3);
        msg.mSenderId = c.getLong(4);
        msg.mMessageType = Message.MessageType.fromValue(c.getInt(5));
        msg.mCreatorType = Message.CreatorType.fromValue(c.getInt(6));
        msg.mCreatedAt = c.getLong(7);
        msg.mLastModify = c.getLong(8);
        msg.mMessageStatus = Message.MessageStatus.fromValue(c.getInt(9));
        msg.mUnreadCount = c.getInt(10);
        msg.mTotalCount = c.getInt(11);
        // message body and content
        int contentType = c.getInt(12);
        String content = c.getString(13);
        msg.mMessageContent = ContentWrapper.create(contentType, content);
        msg.mTag = c.getLong(14);
        msg.mExtension = Utils.fromJson(c.getString(15));
        msg.mPrivateTag = c.getLong(16);
        msg.mPrivateExtension = Utils.fromJson(c.getString(17));
        msg.mIsRead = c.getInt(18) == Message.ReadStatus.READ.typeValue();

        JSONObject obj;
        try {
            // ext column holds at ids, template id, local extras and flag as JSON
            obj = new JSONObject(c.getString(19));
            String atIds = obj.optString("atIds");
            msg.mAtOpenIds = MessageConverter.parseJsonToLongMap(atIds);
            msg.mTemplateId = obj.optInt("tplId");
            msg.mLocalExtras = Utils.fromJson(obj.optString("local_extras"));
            msg.mFlag = obj.optInt("flag");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        msg.mRecallStatus = c.getInt(20);
        msg.mSentLocalTime = c.getLong(21);
        msg.doAfter();
        return msg;
    }
    /**
     * Table naming and query constants shared by the queries above.
     */
    public static final class MessageTable {

        /**
         * Row count used when queryMessages gets a limit of 0 or below, and the starting capacity
         * of lists built by queryList.
         */
        public static int defaultLimit = 20;

        /** columns for count messages within a conversation */
        public static final String[] countColumns = new String[] {
                "COUNT(_id)",
        };

        /**
         * Each conversation gets its own table: tbmsg, an underscore, then cid with every ':'
         * turned into '_'; for example cid "1:2" maps to "tbmsg_1_2". cid must not be null.
         */
        public static String getTableName(String cid) {
            return MessageTableEntry.TABLE_NAME + "_" + cid.replace(':', '_');
        }
    }
}
