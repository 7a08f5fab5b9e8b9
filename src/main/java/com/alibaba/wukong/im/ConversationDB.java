/*
 * Stores IM conversations as rows of the tbconversation table and each conversation's latest
 * message as a row of a separate last-message table, all through DBManager and a database name
 * taken from the base class. Every protected and public method returns 0 or null when that name is
 * null. Single-row writes turn a ConversationImpl into ContentValues, while bulkMerge copies each
 * conversation into one reused ConversationEntry and binds it to a compiled REPLACE statement
 * inside a transaction. Reads rebuild ConversationImpl objects from fixed cursor positions that
 * follow the ConversationEntry sort order, then attach last messages from the second table.
 * Deleting a conversation also removes its last message and blanks its members, which are kept as
 * a JSON array of openId/role objects.
 */
package com.alibaba.wukong.im;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.bee.DBManager;
import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.SQLiteStatement;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationDB extends DatabaseUtils2{

    /**
     * The constructor is package-private, so only code in this package or a subclass can create
     * this data-access object.
     */
    ConversationDB() {
    }

    /**
     * insert a conversation record
     */
    protected long insertConversation(ConversationImpl conv) {
        // Stays 0 when no database is available or conv is null; otherwise it holds whatever
        // insertWithOnConflict returns.
        long ret = 0;
        String dbName = getDbNameIfAvailable();
        if (dbName != null && conv != null) {
            ContentValues cv = toContentValues(conv);
            if (cv != null) {
                // CONFLICT_IGNORE plus the unique index on cid means an existing row with the same
                // cid is left unchanged rather than overwritten; use updateConversation or
                // bulkMerge to change it.
                ret = DBManager.getInstance().insertWithOnConflict(dbName, ConversationEntry.class, ConversationEntry.TABLE_NAME, cv, DatabaseUtils.CONFLICT_IGNORE);
            }
        }
        return ret;
    }

    /**
     * update an existed conversation
     */
    protected int updateConversation(ConversationImpl conv) {
        String dbName = getDbNameIfAvailable();
        if (dbName != null && conv != null) {
            ContentValues cv = toContentValues(conv);
            // Rewrites every column that toContentValues fills, including cid itself and lastMid
            // taken from latestMessage, for the row whose cid matches; members is not among those
            // values, so the stored member list survives.
            return (cv == null) ? 0 : DBManager.getInstance().
                    updateWithOnConflict(dbName, ConversationEntry.class, ConversationEntry.TABLE_NAME, cv, "cid=?", new String[] {conv.conversationId}, DatabaseUtils.CONFLICT_IGNORE);
        }
        return 0;
    }

    /**
     * update by cid
     */
    protected int updateByCid(String cId, ContentValues cv) {
        String dbName = getDbNameIfAvailable();
        // A null database, an empty cid or an empty ContentValues all return 0 without issuing any
        // UPDATE.
        if (dbName != null && !TextUtils.isEmpty(cId) && cv != null && cv.size() != 0) {
            return DBManager.getInstance().update(dbName, ConversationEntry.class, ConversationEntry.TABLE_NAME, cv, "cid=?", new String[] {cId});
        }
        return 0;
    }

    /**
     * update by cids
     */
    protected int updateByCids(List<String> cIds, ContentValues cv) {
        String dbName = getDbNameIfAvailable();
        if (dbName != null && cIds != null && !cIds.isEmpty() && cv != null && cv.size() != 0) {
            StringBuilder where = new StringBuilder();
            // For ids ["a","b","c"] this leaves where as "cid IN (?,?,?)" and returns
            // {"a","b","c"} as the bound arguments.
            String[] args = buildCidSelection(cIds, where);
            return DBManager.getInstance().update(dbName, ConversationEntry.class, ConversationEntry.TABLE_NAME, cv, where.toString(), args);
        }
        return 0;
    }

    /**
     * update all. very dangerous. use with caution
     */
    protected int updateAll(ContentValues cv) {
        String dbName = getDbNameIfAvailable();
        if (dbName != null && cv != null && cv.size() != 0) {
            // The null where clause and arguments update every row of tbconversation, so a cv
            // holding only unreadCount=0 would reset that column for all conversations.
            return DBManager.getInstance().update(dbName, ConversationEntry.class, ConversationEntry.TABLE_NAME, cv, null, null);
        }
        return 0;
    }

    // prepare where statement and bind values
    private String[] buildCidSelection(List<String> cids, StringBuilder where) {
        // Callers must pass a non-empty list, because element 0 is read unconditionally;
        // updateByCids checks this before calling. The first id is always bound, and later ids get
        // a placeholder only when they are non-empty.
        int cidSize = cids.size();
        String[] ret = new String[cidSize];
        where.append("cid").append(" IN (");
        where.append("?");
        ret[0] = cids.get(0);
        for (int i = 1; i < cidSize; ++i) {
            String cId = cids.get(i);
            if (!TextUtils.isEmpty(cId)) {
                ret[i] = cId;
                where.append(",").append("?");
            }
        }
        where.append(")");
        return ret;
    }

    /**
     * bulk merge operation.The old record will be replaced if a record exist.
     */
    protected int bulkMerge(List<ConversationImpl> conversations) {
        String dbName = getDbNameIfAvailable();
        if (dbName == null || conversations == null || conversations.isEmpty()) {
            return 0;
        }

        // The count covers only the non-null conversations whose REPLACE ran; any exception logs
        // the error and turns the result into 0, even if some rows ran before the failure.
        int ret = 0;
        SQLiteStatement statement = null;
        try {
            DBManager.getInstance().beginTransaction(dbName);
            statement = DBManager.getInstance().compileStatement(dbName, ConversationEntry.class, DatabaseUtils.getReplaceStatement(ConversationEntry.class, ConversationEntry.TABLE_NAME));
            // A single entry object is reused for every row and cleared after each execute, so
            // fields from one conversation never carry into the next; clear() sets isNotification
            // back to 1, matching that column's default.
            ConversationEntry entry = new ConversationEntry();
            for (ConversationImpl conversation : conversations) {
                if (conversation != null) {
                    copyToEntry(conversation, entry);
                    entry.bindArgs(statement);
                    statement.execute();
                    statement.clearBindings();
                    entry.clear();
                    ++ret;
                }
            }
            // The transaction is marked successful only after the whole list has run, so a throw
            // anywhere in the loop skips this call.
            DBManager.getInstance().setTransactionSuccessful(dbName);
        } catch (Exception ex) {
            Log.e("ConversationDB", "bulkMerge error " + ex.getMessage());
            ret = 0;
        } finally {
            if (statement != null) {
                statement.close();
            }
            // Runs in finally so the transaction is ended even when compiling or executing throws;
            // the statement is closed just before it.
            DBManager.getInstance().endTransaction(dbName);
        }
        return ret;
    }

    /**
     * delete a conversation by cid, together with its last message and members
     */
    protected int deleteByCid(String cid) {
        // Like the other deletes and the reads, this uses getCurrentDbName, whereas the insert and
        // update methods use getDbNameIfAvailable.
        if (!TextUtils.isEmpty(cid)) {
            String dbName = getCurrentDbName();
            if (dbName != null) {
                int ret = DBManager.getInstance().delete(dbName, ConversationEntry.class, ConversationEntry.TABLE_NAME, "cid=?", new String[] {cid});
                // The last message and member cleanup run only when at least one conversation row
                // was actually deleted.
                if (ret > 0) {
                    deleteLastMessage(cid);
                    clearMembers(cid);
                }
                return ret;
            }
        }
        return 0;
    }

    /**
     * persist the conversations' last messages to db table
     */
    protected int saveLastMessages(List<ConversationImpl> conversations) {
        String dbName = getDbNameIfAvailable();
        if (dbName == null || conversations == null || conversations.isEmpty()) {
            return 0;
        }

        // There is no catch here, so an exception escapes to the caller after the finally block
        // ends the transaction.
        int ret = 0;
        try {
            DBManager.getInstance().beginTransaction(dbName);
            // One ContentValues is reused and cleared for each conversation, so columns from the
            // previous message cannot leak into the next row.
            ContentValues cv = new ContentValues();
            for (Conversation co : conversations) {
                if (co != null) {
                    String cId = co.conversationId();
                    Message msg = co.latestMessage();
                    if (!TextUtils.isEmpty(cId) && msg != null) {
                        cv.clear();
                        // The latest message must be a MessageImpl, or this cast throws a
                        // ClassCastException.
                        MessageDao.fillContentValues(cId, (MessageImpl)msg, cv);
                        // A row is counted only when replace reports a value above 0.
                        if (DBManager.getInstance().replace(dbName, LastMessageTable.class, LastMessageTable.TABLE_NAME, cv) > 0) {
                            ++ret;
                        }
                    }
                }
            }
            DBManager.getInstance().setTransactionSuccessful(dbName);
        } finally {
            DBManager.getInstance().endTransaction(dbName);
        }

        return ret;
    }

    /**
     * insert a last message
     */
    public long insertLastMessage(String cid, Message message) {
        long ret = 0;
        String dbName = getDbNameIfAvailable();
        if (dbName != null && !TextUtils.isEmpty(cid) && message != null) {
            ContentValues cv = MessageDao.toContentValues(cid, (MessageImpl)message);
            if (cv != null) {
                ret = DBManager.getInstance().insert(dbName, LastMessageTable.class, LastMessageTable.TABLE_NAME, cv);
            }
        }
        return ret;
    }

    /**
     * replace a last message
     */
    public long replaceLastMessage(String cid, Message message) {
        long ret = 0;
        String dbName = getDbNameIfAvailable();
        if (dbName != null && !TextUtils.isEmpty(cid) && message != null) {
            // Unlike insertLastMessage, this uses replace, so a conflicting row is overwritten
            // instead of causing an insert failure.
            ContentValues cv = MessageDao.toContentValues(cid, (MessageImpl)message);
            if (cv != null) {
                ret = DBManager.getInstance().replace(dbName, LastMessageTable.class, LastMessageTable.TABLE_NAME, cv);
            }
        }
        return ret;
    }

    /**
     * delete the last message of a conversation
     */
    public long deleteLastMessage(String cid) {
        if (!TextUtils.isEmpty(cid)) {
            String dbName = getCurrentDbName();
            if (dbName != null) {
                return DBManager.getInstance().delete(dbName, LastMessageTable.class, LastMessageTable.TABLE_NAME, "cid=?", new String[] {cid});
            }
        }
        return 0;
    }

    /**
     * Returns null when there is no database or no cursor, and an empty list when the table has no
     * rows. No filter or ordering is given, so the list follows the order the query returns.
     */
    protected List<ConversationImpl> loadConversations() {
        String dbName = getCurrentDbName();
        if (dbName == null) {
            return null;
        }
        Cursor cursor = DBManager.getInstance().query(
                dbName, ConversationEntry.class, ConversationEntry.TABLE_NAME, DatabaseUtils.getColumnNames(ConversationEntry.class),
                null, null, null, null);
        if (cursor != null) {
            int retCount = cursor.getCount();
            ArrayList<ConversationImpl> retList = new ArrayList<>(retCount);
            Log.v("ConversationDB", "conv count " + retCount);
            try {
                // The map from cid to conversation is handed to fillLastMessages, which consumes
                // it; the returned list shares the same objects and gets their last messages
                // through them.
                Map<String, ConversationImpl> conversations = new HashMap<>(retCount);
                while (cursor.moveToNext()) {
                    ConversationImpl conversation = fromCursor(cursor);
                    if (conversation != null) {
                        retList.add(conversation);
                        conversations.put(conversation.conversationId(), conversation);
                    }
                }
                fillLastMessages(dbName, conversations);
            } finally {
                cursor.close();
            }
            return retList;
        }
        return null;
    }

    /**
     * Works in two phases. First it reads the whole last-message table and attaches each row to
     * the conversation with the same cid. Then, only while the per-user preference flag is false,
     * it looks up the latest message for each conversation that got none, sets it, and stores it
     * with insertLastMessage. Example: conversations A, B and C with a stored row only for A leave
     * the map as {B, C}. On the first load for a uid, B and C are queried through
     * MessageDao.queryLatest; later loads skip that step.
     */
    private void fillLastMessages(String dbName, Map<String, ConversationImpl> conversations) {
        if (conversations == null || conversations.isEmpty()) {
            return;
        }
        Cursor cursor = DBManager.getInstance().query(
                dbName, LastMessageTable.class, LastMessageTable.TABLE_NAME, DatabaseUtils.getColumnNames(LastMessageTable.class),
                null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String cId = cursor.getString(1); // cursor's column index is 1 (not 0)
                    // remove rather than get, so a second row with the same cid is ignored, and
                    // whatever stays in the map afterwards is exactly the conversations that lack
                    // a stored last message.
                    ConversationImpl tmp = conversations.remove(cId);
                    if (tmp != null) {
                        tmp.latestMessage = MessageDao.fromCursor(cursor, tmp);
                    }
                }
                // The flag key includes the current uid, so each user on the device gets their own
                // backfill.
                String key = "FILL_LAST_MESSAGE" + ImContext.getInstance().getUid();
                boolean fillLastMsg = IMModule.getInstance().getPrefsTools().getBoolean(key, false);
                if (!fillLastMsg) {
                    try {
                        for (Map.Entry<String, ConversationImpl> item : conversations.entrySet()) {
                            ConversationImpl tmp = item.getValue();
                            if (tmp != null) {
                                MessageImpl msg = MessageDao.queryLatest(tmp.conversationId, tmp);
                                if (msg != null) {
                                    tmp.latestMessage = msg;
                                    insertLastMessage(tmp.conversationId, msg);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("ConversationDB", "insert last message error " + e.getMessage());
                    }
                    // This sits outside the inner try, so the flag is set even when the backfill
                    // threw partway, and the backfill is not attempted again for this uid.
                    IMModule.getInstance().getPrefsTools().setBoolean(key, true);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * The "0, 1" limit returns at most one row. The last message comes from a second query and may
     * be null; null is returned when no conversation matches.
     */
    protected ConversationImpl queryByCid(String cid) {
        if (!TextUtils.isEmpty(cid)) {
            String dbName = getCurrentDbName();
            if (dbName != null) {
                Cursor cursor = DBManager.getInstance().query(
                        dbName, ConversationEntry.class, ConversationEntry.TABLE_NAME, DatabaseUtils.getColumnNames(ConversationEntry.class),
                        "cid=?", new String[]{cid}, null, "0, 1");
                if (cursor != null) {
                    try {
                        if (cursor.moveToNext()) {
                            ConversationImpl conv = fromCursor(cursor);
                            // fromCursor only returns null for a null cursor, which was already
                            // ruled out, so conv is non-null here.
                            conv.latestMessage = queryLastMessage(conv.conversationId, conv);
                            return conv;
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first matching row of the last-message table, or null when there is none;
     * conversation is passed through to MessageDao.fromCursor along with the cursor.
     */
    protected MessageImpl queryLastMessage(String cid, ConversationImpl conversation) {
        if (!TextUtils.isEmpty(cid)) {
            String dbName = getCurrentDbName();
            if (dbName != null) {
                Cursor cursor = DBManager.getInstance().query(
                        dbName, LastMessageTable.class, LastMessageTable.TABLE_NAME, DatabaseUtils.getColumnNames(LastMessageTable.class),
                        "cid=?", new String[]{cid}, null, "0, 1");
                if (cursor != null) {
                    try {
                        if (cursor.moveToNext()) {
                            return MessageDao.fromCursor(cursor, conversation);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Replaces the whole members column with the JSON of the given list. A null or empty list
     * returns 0 and leaves the column unchanged, so use clearMembers to blank it.
     */
    protected int updateMembers(String cid, List<MemberInfo> members) {
        String dbName = getDbNameIfAvailable();
        if (dbName != null && !TextUtils.isEmpty(cid) && members != null && !members.isEmpty()) {
            ContentValues cv = new ContentValues();
            cv.put("members", membersToJson(members));
            return DBManager.getInstance().updateWithOnConflict(dbName, ConversationEntry.class, ConversationEntry.TABLE_NAME, cv, "cid=?", new String[] {cid}, DatabaseUtils.CONFLICT_IGNORE);
        }
        return 0;
    }

    protected int clearMembers(String cid) {
        if (!TextUtils.isEmpty(cid)) {
            String dbName = getCurrentDbName();
            if (dbName != null) {
                ContentValues cv = new ContentValues();
                // membersFromJson treats this empty string as no members and returns null.
                cv.put("members", "");
                return DBManager.getInstance().update(dbName, ConversationEntry.class, ConversationEntry.TABLE_NAME, cv, "cid=?", new String[] {cid});
            }
        }
        return 0;
    }

    /**
     * Each non-null member becomes one object, and null entries are skipped; a member with mOpenId
     * 1001 and roleType 2 gives [{"openId":1001,"role":2}]. A null list returns null, and an empty
     * list gives "[]".
     */
    private static String membersToJson(List<MemberInfo> members) {
        if (members == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (MemberInfo member : members) {
            if (member != null) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("openId", member.mOpenId);
                    json.put("role", member.roleType);
                    array.put(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return array.toString();
    }

    /**
     * A null or empty string returns null. Malformed JSON prints the stack trace and returns the
     * members parsed before the error, which is an empty list if the array itself cannot be
     * parsed. Missing keys read as 0 through optLong and optInt.
     */
    private static List<MemberInfo> membersFromJson(String string) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        List<MemberInfo> retMembers = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(string);
            int len = array.length();
            for (int i = 0; i < len; ++i) {
                JSONObject json = array.optJSONObject(i);
                MemberInfo member = new MemberInfo();
                member.mOpenId = json.optLong("openId");
                member.roleType= json.optInt("role");
                retMembers.add(member);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retMembers;
    }

    /**
     * Create a {@link ContentValues} for a {@link ConversationImpl}
     */
    private static ContentValues toContentValues(ConversationImpl conversation) {
        if (conversation == null) {
            return null;
        }
        // lastMid is 0 when there is no latest message, booleans are stored as 1 or 0, and the
        // maps go through Utils.toJson. members is never put here, so only updateMembers and
        // clearMembers write that column.
        ContentValues ret = new ContentValues();
        ret.put("cid", conversation.conversationId);
        ret.put("tag", conversation.mTag);
        ret.put("type", conversation.type);
        ret.put("title", conversation.title);
        ret.put("lastMid", conversation.latestMessage == null ? 0 : conversation.latestMessage.messageId());
        ret.put("icon", conversation.icon);
        ret.put("unreadCount", conversation.mUnreadCount);
        ret.put("draftContent", conversation.draft);
        // conversation.status must be non-null, or this dereference throws a NullPointerException.
        ret.put("status", conversation.status.value);
        ret.put("memberCount", conversation.memberCount);
        ret.put("ext", Utils.toJson(conversation.mExtension));
        ret.put("memberExt", Utils.toJson(conversation.mPrivateExtension));
        ret.put("createAt", conversation.createdAt);
        ret.put("isNotification", (conversation.notificationEnabled ? 1 : 0));
        ret.put("atStatus", (conversation.hasUnreadAtMe ? 1 : 0));
        ret.put("desc", Utils.toJson(conversation.mLocalExtras));
        ret.put("top", conversation.top);
        ret.put("lastModify", conversation.mLastModify);
        ret.put("notificationSound", conversation.notificationSound);
        ret.put("authority", conversation.authority);
        ret.put("memberLimit", conversation.memberLimit);
        ret.put("category", conversation.groupLevel);
        return ret;
    }

    /**
     * Load the values into {@link ConversationEntry}
     */
    private static void copyToEntry(ConversationImpl conversation, ConversationEntry entry) {
        // Mirrors toContentValues field by field, so a new column has to be added in both places.
        // members is not copied and stays as entry.clear() left it.
        if (conversation != null) {
            entry.cid = conversation.conversationId;
            entry.tag = conversation.mTag;
            entry.type = conversation.type;
            entry.title = conversation.title;
            entry.lastMid = conversation.latestMessage == null ? 0 : conversation.latestMessage.messageId();
            entry.icon = conversation.icon;
            entry.unreadCount = conversation.mUnreadCount;
            entry.draftContent = conversation.draft;
            entry.status = conversation.status.value;
            entry.memberCount = conversation.memberCount;
            entry.ext = Utils.toJson(conversation.mExtension);
            entry.memberExt = Utils.toJson(conversation.mPrivateExtension);
            entry.createAt = conversation.createdAt;
            entry.isNotification = (conversation.notificationEnabled ? 1 : 0);
            entry.atStatus = (conversation.hasUnreadAtMe ? 1 : 0);
            entry.desc = Utils.toJson(conversation.mLocalExtras);
            entry.top = conversation.top;
            entry.lastModify = conversation.mLastModify;
            entry.notificationSound = conversation.notificationSound;
            entry.authority = conversation.authority;
            entry.memberLimit = conversation.memberLimit;
            entry.category = conversation.groupLevel;
        }
    }

    /**
     * Create a {@link ConversationImpl} object taking every column from the passed cursor.
     * Notice.<br/>
     * The data source of the cursor should be only from the tbconversation table
     */
    private static ConversationImpl fromCursor(Cursor cursor) {
        // Reads by position, so the indexes must match the sort values in ConversationEntry, which
        // are also the order of DatabaseUtils.getColumnNames used by the queries. Index 0 is never
        // read, and latestMessage is attached later by the callers.
        if (cursor == null) {
            return null;
        }
        ConversationImpl conversation = new ConversationImpl();
        conversation.conversationId = cursor.getString(1); // cursor's column index is 1 (not 0)
        conversation.mTag = cursor.getLong(2);
        conversation.type = cursor.getInt(3);
        conversation.title = cursor.getString(4);
        // column 5 is lastMid, not read here
        conversation.icon = cursor.getString(6);
        conversation.mUnreadCount = cursor.getInt(7);
        conversation.draft = cursor.getString(8);
        conversation.status = Conversation.ConversationStatus.fromValue(cursor.getInt(9));
        conversation.memberCount = cursor.getInt(10);
        conversation.mExtension = Utils.fromJson(cursor.getString(11));
        conversation.mPrivateExtension = Utils.fromJson(cursor.getString(12));
        conversation.createdAt = cursor.getLong(13);
        // Only a stored value of exactly 1 counts as enabled; any other integer reads as false,
        // and the same rule applies to atStatus below.
        conversation.notificationEnabled = (cursor.getInt(14) == 1);
        conversation.hasUnreadAtMe = (cursor.getInt(15) == 1);
        conversation.mLocalExtras = Utils.fromJson(cursor.getString(16));
        conversation.top = cursor.getLong(17);
        conversation.mLastModify = cursor.getLong(18);
        conversation.notificationSound = cursor.getString(19);
        conversation.authority = cursor.getInt(20);
        // A blank members column, such as one written by clearMembers, leaves members null.
        conversation.members = membersFromJson(cursor.getString(21));
        conversation.memberLimit = cursor.getInt(22);
        conversation.groupLevel = cursor.getInt(23);
        return conversation;
    }
}
