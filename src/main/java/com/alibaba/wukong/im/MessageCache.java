package com.alibaba.wukong.im;

import android.content.ContentValues;
import android.text.TextUtils;

import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.utils.Utils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

/**
 * IM Message Cache, Read from database, Update database and cache
 */
public class MessageCache {
    private MessageDao  store;
    private static final ConcurrentHashMap<String, CacheWindow> caches = new ConcurrentHashMap<String, CacheWindow>();

    public MessageCache() {
        store = new MessageDao();
    }

    /**
     * Save a message(MUST ensure the message is valid). Use WRITE lock, need
     * check if the message exist first
     *
     * First, ensure message not exist, saving to database; Then if cache is
     * not empty, save to cache; Last if is notify and conversation status
     * OFFLINE or HIDE then update status & notify.
     *
     * @param cid conversation identifier
     * @param message valid message object
     */
    public boolean insert(String cid, MessageImpl message) throws IMException {
        return insert(cid, message, true);
    }

    public boolean insert(String cid, MessageImpl message, boolean isNotify) throws IMException {
        if (TextUtils.isEmpty(cid) || message == null) {
            TraceLog.logError("[TAG] MsgCache insert", "[CACHE] param err, cid=" + cid);
            return false;
        }

        TraceWrapper trace = null;
        CacheWindow cache = getCache(cid);

        try {
            trace = TraceLog.beginTrace("[TAG] MsgCache insert");
            trace.info("[CACHE] insert msg " + message.mMid + " cid=" + cid);

            cache.lock.writeLock().lock();
            if (cache.indexOfMessage(message) != -1) {
                trace.error("[CACHE] msg exist err");
                return false;
            }

            long ret = 0;
            try {
                ret = store.insertMessage(cid, message);
            } catch (IMException e) {
                trace.error("[CACHE] insert msg to db err: " + e.getMessage());
                throw new IMException("save msg exp");
            }

            if (ret > 0) {
                // Add to cache
                if (!cache.isEmpty()) {
                    boolean re = cache.addMessage(message);
                    trace.info("[CACHE] add cache " + re);
                } else {
                    trace.info("[CACHE] do not add cache ");
                }

                // Notify notifier
                Conversation.ConversationStatus status = (message.mConversation == null) ? null
                                    : message.mConversation.status();
                if (isNotify
                    && (status == Conversation.ConversationStatus.OFFLINE
                        || status == Conversation.ConversationStatus.HIDE)) {
                    if (IMModule.getInstance().getConversationCache()
                                    .updateStatus(cid, Conversation.ConversationStatus.NORMAL)) {
                        ConversationNotifier.notifyConversationAdded(message.mConversation);
                    }
                }

                if (isNotify && shouldNotify(message.mConversation)) {
                    MessageNotifier.notifyAdded(message);
                } else {
                    trace.info("[CACHE] conv status abnormal "
                                + (status == null ? -1 : status.typeValue()));
                }

                return true;
            }

            trace.error("[CACHE] insert db err " + ret);
        } finally {
            cache.lock.writeLock().unlock();
            TraceLog.closeTrace(trace);
        }

        return false;
    }

    /**
     * Delete a message
     *
     * First, delete from database, which make sure a message removed means real
     * be removed; Last check if cache exist referred message, if exist then
     * delete referred cache item
     *
     * @param cid conversation identifier, nonnull
     * @param message nonnull
     */
    public boolean delete(String cid, MessageImpl message) {
        if (TextUtils.isEmpty(cid) || message == null) {
            TraceLog.logError("[TAG] MsgCache del", "[CACHE] param err, cid=" + cid);
            return false;
        }

        TraceWrapper trace = null;
        CacheWindow cache = getCache(cid);
        try {
            trace = TraceLog.beginTrace("[TAG] MsgCache del");
            trace.info("[CACHE] delete msg " + message.mMid + " cid=" + cid);

            cache.lock.writeLock().lock();
            int ret = store.deleteMessage(cid, message.mMid);
            if (ret != 0) {
                cache.removeMessage(message);
                message.mMessageStatus = Message.MessageStatus.DELETED;
                MessageNotifier.notifyRemoved(message);
                return true;
            }
            trace.error("[CACHE] msg del err " + ret);
        } finally {
            cache.lock.writeLock().unlock();
            TraceLog.closeTrace(trace);
        }

        return false;
    }

    /**
     * Remove messages by mid
     *
     * @param cid conversation identifier, nonnull
     * @param mids message's mid
     *
     * @return Removed messages
     */
    public ArrayList<Message> removeMessages(String cid, List<Long> mids) {
        if (TextUtils.isEmpty(cid) || mids == null || mids.isEmpty()) {
            TraceLog.logError("[TAG] MsgCache rmMsgs", "[CACHE] param err, cid=" + cid);
            return null;
        }

        TraceWrapper trace = null;
        CacheWindow cache = getCache(cid);
        try {
            trace = TraceLog.beginTrace("[TAG] MsgCache rmMsgs");
            cache.lock.writeLock().lock();

            ArrayList<Message> rmMsgs = new ArrayList<Message>();
            List<Long> notInCache = new ArrayList<Long>();

            // Remove messages in cache
            for (Long mid : mids) {
                if (mid != null) {
                    int index = cache.indexOfMid(mid);
                    MessageImpl msg = cache.removeAt(index);
                    if (msg != null) {
                        msg.mMessageStatus = Message.MessageStatus.DELETED;
                        rmMsgs.add(msg);
                    } else {
                        notInCache.add(mid);
                    }
                }
            }

            // Load messages not in cache from database
            if (!notInCache.isEmpty()) {
                ConversationImpl conversation = IMModule.getInstance().getConversationCache()
                                .getConversation(cid);
                List<MessageImpl> dbList = store.queryByMids(conversation, notInCache);
                if (dbList != null) {
                    trace.info("[CACHE] not in cache, sz=" + dbList.size());
                    for (MessageImpl dbMsg : dbList) {
                        dbMsg.mMessageStatus = Message.MessageStatus.DELETED;
                    }
                    rmMsgs.addAll(dbList);
                }
            }

            if (rmMsgs.isEmpty()) {
                trace.error("[CACHE] msgs not exist");
                return null;
            }

            // Delete message from database
            int ret = store.deleteMessages(cid, mids);
            if (ret <= 0) {
                trace.error("[CACHE] msgs del err " + ret);
            }

            trace.info("[CACHE] remove msgs, sz=" + rmMsgs.size());
            MessageNotifier.notifyRemovedList(rmMsgs);
            return rmMsgs;
        } finally {
            cache.lock.writeLock().unlock();
            TraceLog.closeTrace(trace);
        }
    }

    /**
     * Bulk Insert Messages
     *
     * @param cid conversation identifier
     * @param messages messages to save
     * @return actual saved list, or NULL if params invalid
     */
    public ArrayList<MessageImpl> bulkInsert(String cid, Collection<MessageImpl> messages)
                    throws IMException {
        if (TextUtils.isEmpty(cid) || messages == null) {
            TraceLog.logError("[TAG] MsgCache bulkInsert", "[CACHE] param err, cid=" + cid);
            return null;
        }

        TraceWrapper trace = null;
        CacheWindow cache = getCache(cid);

        try {
            trace = TraceLog.beginTrace("[TAG] MsgCache bulkInsert");
            trace.info("[CACHE] bulkInsert cid=" + cid + " sz=" + messages.size());

            cache.lock.writeLock().lock();
            ArrayList<MessageImpl> addList = null;
            try {
                addList = store.insertMessages(cid, messages);
            } catch (IMException e) {
                trace.error("[CACHE] bulk save msg to db err: " + e.getMessage());
                throw new IMException("bulk save msg exp");
            }

            // Add to cache
            if (!cache.isEmpty() && addList != null) {
                for (MessageImpl msg : addList) {
                    cache.addMessage(msg);
                }
            }

            return addList;
        } finally {
            cache.lock.writeLock().unlock();
            TraceLog.closeTrace(trace);
        }
    }

    /**
     * Mark messages as read
     *
     * @param cid conversation identifier Nonnull
     * @param mids message mid Nonnull
     * @return TRUE or FALSE
     */
    public boolean markAsRead(String cid, List<Long> mids) {
        if (TextUtils.isEmpty(cid) || mids == null || mids.isEmpty()) {
            return false;
        }

        CacheWindow cache = getCache(cid);
        try {
            cache.lock.writeLock().lock();
            int ret = store.markAsRead(cid, mids);

            if (ret != 0) {
                // Update message in cache
                for (Long mid : mids) {
                    if (mid != null) {
                        MessageImpl object = cache.getByMid(mid);
                        if (object != null) {
                            object.mIsRead = true;
                        }
                    }
                }

                // Notify out mark read
                List<MessageImpl> msgs = getMessagesByIds(cid, mids);
                if (msgs != null) {
                    ArrayList<Message> messages = new ArrayList<Message>(msgs);
                    MessageNotifier.onChanged(messages);
                }

                return true;
            }
        } finally {
            cache.lock.writeLock().unlock();
        }

        return false;
    }

    /**
     * Update Message unread & total count
     *
     * @param cid conversation identifier
     * @param message target message
     * @return TRUE or FALSE
     */
    public boolean updateCounts(String cid, MessageImpl message, int unreadCount, int totalCount) {
        if (TextUtils.isEmpty(cid) || message == null) {
            return false;
        }

        CacheWindow cache = getCache(cid);
        try {
            cache.lock.writeLock().lock();

            MessageImpl object = cache.getByMessage(message);

            if (object == null) {
                object = store.queryByMid(cid, message.mMid, IMModule.getInstance()
                                .getConversationCache().getConversation(cid));
            }

            if (object != null && (unreadCount < object.mUnreadCount || object.mTotalCount == 0)) {
                ContentValues values = new ContentValues();
                values.put("unreadCount", unreadCount);
                values.put("totalCount", totalCount);
                int ret = store.updateMessage(cid, message.mMid, values);
                if (ret != 0) {
                    message.mUnreadCount = unreadCount;
                    message.mTotalCount = totalCount;
                    object.mUnreadCount = unreadCount;
                    object.mTotalCount = totalCount;
                } else {
                    return false;
                }
            }

            if (shouldNotify(message.mConversation)) {
                MessageNotifier.notifyChanged(object);
            }

            return true;
        } finally {
            cache.lock.writeLock().unlock();
        }
    }

    /**
     * Update Message counts, mark an offline or sending message as sent, save
     * to database and cache
     *
     * @param cid conversation identifier
     * @param message target message
     * @return TRUE or FALSE
     */
    public boolean updateSentCounts(String cid, MessageImpl message, int unreadCount, int totalCount) {
        if (TextUtils.isEmpty(cid) || message == null) {
            return false;
        }

        CacheWindow cache = getCache(cid);
        try {
            cache.lock.writeLock().lock();
            message.mUnreadCount = unreadCount;
            message.mTotalCount = totalCount;

            Message.MessageStatus status = message.mMessageStatus;
            if (status == Message.MessageStatus.OFFLINE || status == Message.MessageStatus.SENDING) {
                message.mMessageStatus = Message.MessageStatus.SENT;
                message.mSentLocalTime = System.currentTimeMillis();
            }

            int ret = store.updateMessageCounts(cid, message);
            if (ret != 0) {
                // Update cache
                MessageImpl object = cache.getByMessage(message);
                if (object != null) {
                    object.mUnreadCount = message.mUnreadCount;
                    object.mTotalCount = message.mTotalCount;
                    object.mMessageStatus = message.mMessageStatus;
                }
                if (shouldNotify(message.mConversation)) {
                    MessageNotifier.notifyChanged(message);
                }
                return true;
            }
            return false;
        } finally {
            cache.lock.writeLock().unlock();
        }
    }

    /**
     * Update Message Sending Result, update origin db row with the new mid and
     * replace origin cached object
     *
     * @param cid conversation identifier
     * @param message new object after sending finished
     * @return TRUE or FALSE
     */
    public boolean updateSentResult(String cid, long oldMid, MessageImpl message) {
        if (TextUtils.isEmpty(cid) || oldMid == 0 || message == null
                        || message.mMessageContent == null) {
            TraceLog.logError("[TAG] MsgCache updateSentRet", "[CACHE] param err, cid=" + cid);
            return false;
        }

        TraceWrapper trace = null;
        CacheWindow cache = getCache(cid);

        try {
            trace = TraceLog.beginTrace("[TAG] MsgCache updateSentRet");
            trace.info("[CACHE] update sent ret " + oldMid + "->" + message.mMid + " cid=" + cid);

            cache.lock.writeLock().lock();

            int ret = 0;
            try {
                long sentLocalTime = System.currentTimeMillis();
                message.mSentLocalTime = sentLocalTime;
                ContentValues values = new ContentValues();
                values.put("mid", message.mMid);
                values.put("createdAt", message.mCreatedAt);
                values.put("lastModify", message.mLastModify);
                values.put("messageStatus",
                                Message.MessageStatus.SENT.typeValue());
                values.put("content", message.mMessageContent.toString());
                values.put("sentlocaltime", sentLocalTime);
                ret = store.updateMessage(cid, oldMid, values);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (ret != 0) {
                // Remove cache old item
                int index = cache.indexOfMid(oldMid);
                MessageImpl exist = cache.removeAt(index);

                // Add message to cache
                if (!cache.isEmpty()) {
                    boolean re = cache.addMessage(message);
                    trace.info("[CACHE] add cache " + re);
                }

                if (exist == null) {
                    exist = store.queryByMid(cid, message.mMid, message.mConversation);
                }

                // Update unread & total count
                if (exist != null
                            && (message.mUnreadCount < exist.mUnreadCount || exist.mTotalCount == 0)) {
                    ContentValues values = new ContentValues();
                    values.put("unreadCount", message.mUnreadCount);
                    values.put("totalCount", message.mTotalCount);
                    int unreadRet = store.updateMessage(cid, message.mMid, values);
                    if (unreadRet <= 0) {
                        trace.error("[CACHE] update unread err:" + unreadRet);
                    }
                }

                // Notify changed
                if (shouldNotify(message.mConversation)) {
                    MessageNotifier.notifyChanged(message);
                }
                return true;
            }

            trace.error("[CACHE] update send ret err:" + ret);
            return false;
        } finally {
            cache.lock.writeLock().unlock();
            TraceLog.closeTrace(trace);
        }
    }

    /**
     * Update message private Tag
     *
     * @param cid conversation identifier
     * @param message Target message to update
     * @param privateTag new tag value
     * @return TRUE or FALSE
     */
    public boolean updatePrivateTag(String cid, MessageImpl message, long privateTag) {
        if (TextUtils.isEmpty(cid) || message == null) {
            return false;
        }

        CacheWindow cache = getCache(cid);
        try {
            cache.lock.writeLock().lock();

            if (privateTag != message.mPrivateTag) {
                ContentValues values = new ContentValues();
                values.put("memberTag", privateTag);
                int ret = store.updateMessage(cid, message.mMid, values);
                if (ret != 0) {
                    message.mPrivateTag = privateTag;
                    MessageImpl object = cache.getByMessage(message);
                    if (object != null) {
                        object.mPrivateTag = privateTag;
                    }
                } else {
                    return false;
                }

                // Notify changed
                if (shouldNotify(message.mConversation)) {
                    MessageNotifier.notifyChanged(message);
                }
            }

            return true;
        } finally {
            cache.lock.writeLock().unlock();
        }
    }

    /**
     * Update message user private Extension
     *
     * @param cid conversation identifier
     * @param message Target message to update
     * @param privateExtension new extension
     * @return TRUE or FALSE
     */
    public boolean updatePrivateExtension(String cid, MessageImpl message,
                    Map<String, String> privateExtension) {
        if (TextUtils.isEmpty(cid) || message == null) {
            return false;
        }

        CacheWindow cache = getCache(cid);
        try {
            cache.lock.writeLock().lock();

            if ((privateExtension == null && message.mPrivateExtension == null)
                            || (privateExtension != null && privateExtension
                                            .equals(message.mPrivateExtension))) {
                // Unchanged, nothing to update
            } else {
                ContentValues values = new ContentValues();
                values.put("memberExtension",
                                Utils.toJson(privateExtension));
                int ret = store.updateMessage(cid, message.mMid, values);
                if (ret != 0) {
                    message.mPrivateExtension = privateExtension;
                    MessageImpl object = cache.getByMessage(message);
                    if (object != null) {
                        object.mPrivateExtension = privateExtension;
                    }
                } else {
                    return false;
                }

                // Notify changed
                if (shouldNotify(message.mConversation)) {
                    MessageNotifier.notifyChanged(message);
                }
            }

            return true;
        } finally {
            cache.lock.writeLock().unlock();
        }
    }

    /**
     * Update Message Extension
     *
     * @param cid conversation identifier
     * @param message Target message to update
     * @param extension new message extension
     * @return TRUE or FALSE
     */
    public boolean updateMessageExtension(String cid, MessageImpl message,
                    Map<String, String> extension) {
        if (TextUtils.isEmpty(cid) || message == null) {
            return false;
        }

        CacheWindow cache = getCache(cid);
        try {
            cache.lock.writeLock().lock();

            // Update message extension
            ContentValues values = new ContentValues();
            values.put("extension", Utils.toJson(extension));
            int ret = store.updateMessage(cid, message.mMid, values);
            if (ret != 0) {
                message.mExtension = extension;
                MessageImpl object = cache.getByMessage(message);
                if (object != null) {
                    object.mExtension = extension;
                }

                // Notify changed
                if (shouldNotify(message.mConversation)) {
                    MessageNotifier.notifyChanged(message);
                }

                return true;
            }
            return false;
        } finally {
            cache.lock.writeLock().unlock();
        }
    }

    public boolean updateRecallStatus(String cid, MessageImpl message, Integer recallStatus) {
        if (TextUtils.isEmpty(cid) || message == null) {
            return false;
        }

        CacheWindow cache = getCache(cid);
        try {
            cache.lock.writeLock().lock();

            // Update message recall status
            ContentValues values = new ContentValues();
            values.put("recall", recallStatus);
            int ret = store.updateMessage(cid, message.mMid, values);
            if (ret != 0) {
                message.mRecallStatus = recallStatus;
                MessageImpl object = cache.getByMessage(message);
                if (object != null) {
                    object.mRecallStatus = recallStatus;
                }

                // Update conversation last message
                ConversationImpl conversation = IMModule.getInstance().getConversationCache().getConversation(cid);
                if (conversation != null) {
                    MessageImpl latest = (MessageImpl) conversation.latestMessage();
                    if (latest != null && latest.mMid == message.mMid) {
                        IMModule.getInstance().getConversationCache().updateLastMessage(cid, message);
                    }
                }

                // Notify changed
                if (shouldNotify(message.mConversation)) {
                    MessageNotifier.notifyChanged(message);
                }

                return true;
            }
            return false;
        } finally {
            cache.lock.writeLock().unlock();
        }
    }

    /**
     * Update Message LocalExtra
     *
     * @param cid conversation identifier
     * @param message Target message to update
     * @param localExtras new localExtra
     * @return TRUE or FALSE
     */
    public boolean updateMessageLocalExtras(String cid, MessageImpl message,
                    Map<String, String> localExtras) {
        if (TextUtils.isEmpty(cid) || message == null) {
            return false;
        }

        CacheWindow cache = getCache(cid);
        try {
            cache.lock.writeLock().lock();

            // Update message local extras
            ContentValues values = new ContentValues();
            try {
                JSONObject json = new JSONObject();
                json.put("atIds", Utils.toJson(message.atOpenIds()));
                json.put("tplId", message.mTemplateId);
                json.put("flag", message.mFlag);
                json.put("local_extras", Utils.toJson(localExtras));
                values.put("ext", json.toString());

                int ret = store.updateMessage(cid, message.mMid, values);
                if (ret != 0) {
                    message.mLocalExtras = localExtras;
                    MessageImpl object = cache.getByMessage(message);
                    if (object != null) {
                        object.mLocalExtras = localExtras;
                    }

                    // Notify changed
                    if (shouldNotify(message.mConversation)) {
                        MessageNotifier.notifyChanged(message);
                    }

                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        } finally {
            cache.lock.writeLock().unlock();
        }
    }

    /**
     * Update Message Flag
     *
     * @param cid conversation identifier
     * @param message Target message to update
     * @param flag new flag
     * @return TRUE or FALSE
     */
    public boolean updateFlag(String cid, MessageImpl message, int flag) {
        if (TextUtils.isEmpty(cid) || message == null) {
            return false;
        }

        CacheWindow cache = getCache(cid);
        try {
            cache.lock.writeLock().lock();

            if (flag != message.mFlag) {
                try {
                    ContentValues values = new ContentValues();
                    JSONObject json = new JSONObject();
                    json.put("atIds", Utils.toJson(message.mAtOpenIds));
                    json.put("tplId", message.mTemplateId);
                    json.put("local_extras", Utils.toJson(message.mLocalExtras));
                    json.put("flag", flag);
                    values.put("ext", json.toString());

                    int ret = store.updateMessage(cid, message.mMid, values);
                    if (ret != 0) {
                        message.mFlag = flag;
                        MessageImpl object = cache.getByMessage(message);
                        if (object != null) {
                            object.mFlag = flag;
                        }
                    } else {
                        return false;
                    }

                    IMModule.getInstance().getConversationCache().updateFlag(cid, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            return true;
        } finally {
            cache.lock.writeLock().unlock();
        }
    }

    /**
     * Get messages from database filtered by content type & sender
     *
     * @param cid conversation identifier
     * @param cursor message cursor
     * @param count at least 1
     * @param isForward TURE or FALSE
     * @param contentType CONTENT_TYPE_TEXT/CONTENT_TYPE_IMAGE..., -1 mean ALL
     * @param includeCursor include the cursor message or not
     * @param senderId message sender
     * @return messages list
     */
    public List<MessageImpl> getMessages(String cid, MessageImpl cursor, int count,
                    boolean isForward, int contentType, boolean includeCursor, long senderId) {
        if (TextUtils.isEmpty(cid) || count < 1) {
            return null;
        }

        CacheWindow cache = getCache(cid);
        ConversationImpl conversation = IMModule.getInstance().getConversationCache().getConversation(cid);
        try {
            cache.lock.readLock().lock();
            return store.queryMessages(conversation, cursor, count, isForward, contentType,
                            includeCursor, senderId);
        } finally {
            cache.lock.readLock().unlock();
        }
    }

    /**
     * Get messages before or after cursor.
     *
     * FIRST: If cache have message ========> get from cache
     * backward(cursorPosition - count, cursorPosition)
     *
     * SECOND: If cache not have message ======> Query from database directly
     * and not add memory cache
     *
     * THIRD: backward query from FirstItem if message count not enough, query
     * other data from database
     *
     * @param cid conversation identifier
     * @param cursor Messages relative to cursor return back
     * @param count return back message count
     * @param isForward If messages forward to query
     * @return the query results or null if params invalid
     */
    public List<MessageImpl> getMessages(String cid, MessageImpl cursor, int count,
                    boolean isForward) {
        if (TextUtils.isEmpty(cid) || count < 1) {
            TraceLog.logError("[TAG] MsgCache getMsgs", "[CACHE] param err cid=" + cid);
            return null;
        }

        TraceWrapper trace = null;
        ConversationImpl conversation = IMModule.getInstance().getConversationCache().getConversation(cid);
        CacheWindow cache = getCache(cid);

        try {
            trace = TraceLog.beginTrace("[TAG] MsgCache getMsgs");
            cache.lock.writeLock().lock();

            List<MessageImpl> list = null;

            // Cursor position in cache
            int index = cache.indexOfMessage(cursor);
            int size = cache.size();

            // FORWARD: get data from database
            if (isForward) {
                list = store.queryMessages(conversation, cursor, count, true, -1, false, 0);
                trace.info("[CACHE] get msgs from db sz=" + (list == null ? 0 : list.size()));
            } else {

                // BACKWARD: cursor not in cache
                if (cursor != null && index == -1) {
                    list = store.queryMessages(conversation, cursor, count, false, -1, false, 0);
                    trace.info("[CACHE] get msgs from db sz=" + (list == null ? 0 : list.size()));
                    return list;
                }

                // cursor is null, start from the cache tail
                if (cursor == null) {
                    index = size;
                }

                if (index == 0) {
                    list = store.queryMessages(conversation, cursor, count, false, -1, false, 0);
                    fillCache(cache, list, true, false);
                    trace.info("[CACHE] get msgs from db sz=" + (list == null ? 0 : list.size()));
                    return list;
                }

                if (index >= count) { // Cache have enough message
                    trace.info("[CACHE] get msgs from cache sz=" + count);
                    list = collectRange(conversation, cache, index - count, index);
                } else { // Cache not enough, collect the rest from database
                    list = new ArrayList<MessageImpl>(count);
                    list.addAll(collectRange(conversation, cache, 0, index));

                    int newCount = count - index;
                    MessageImpl newCursor = cache.getMessageAt(0);

                    // Query new messages from database
                    List<MessageImpl> dbListNew = store.queryMessages(conversation, newCursor,
                                    newCount, false, -1, false, 0);
                    // Add all new message to cache
                    fillCache(cache, dbListNew, true, false);
                    // Merge new message and cache message
                    list.addAll(0, dbListNew);

                    trace.info("[CACHE] get msgs from cache " + index + " & db " + newCount);
                }
            }

            return list;
        } finally {
            cache.lock.writeLock().unlock();
            TraceLog.closeTrace(trace);
        }
    }

    /**
     * Collect messages from cache
     *
     * @param conversation conversation object
     * @param cache cache object
     * @param start query start index
     * @param end query end index
     * @return message object list
     */
    private List<MessageImpl> collectRange(ConversationImpl conversation, CacheWindow cache,
                    int start, int end) {
        final int count = end - start;
        final List<MessageImpl> list = new ArrayList<MessageImpl>(count);
        final List<Long> mids = new ArrayList<Long>(count);
        final Map<Long, Integer> map = new HashMap<Long, Integer>(count);

        for (int i = start; i < end; i++) {
            SoftMessageRef ref = cache.getRefAt(i);
            MessageImpl msg = ref.get();
            if (msg == null) {
                map.put(ref.mMid, i);
                mids.add(ref.mMid);
            } else {
                list.add(msg);
            }
        }

        if (list.size() != count) {
            List<MessageImpl> dbList = store.queryByMids(conversation, mids);
            if (dbList != null) {
                for (MessageImpl msg : dbList) {
                    Utils.sortAdd(list, msg);
                    Integer index = map.get(msg.mMid);
                    if (index != null) {
                        cache.setAt(index, msg);
                    }
                }
            }
        }

        return list;
    }

    /**
     * Fill message list memory cache
     *
     * @param cache message cache object
     * @param addList messages add to cache
     * @param first add to first
     * @param clearAll clear cache or not
     */
    private void fillCache(CacheWindow cache, List<MessageImpl> addList, boolean first,
                    boolean clearAll) {
        if (cache == null || addList == null) {
            return;
        }

        if (clearAll) {
            cache.clear();
        }

        if (first) {
            cache.insertAll(0, addList);
        } else {
            cache.appendAll(addList);
        }
    }

    /**
     * Get last message of conversation
     *
     * @param cid conversation identifier
     * @return The latest message domain object or NULL
     */
    public MessageImpl getLastMessage(String cid) {
        if (TextUtils.isEmpty(cid)) {
            return null;
        }

        CacheWindow cache = getCache(cid);
        ConversationImpl conversation = IMModule.getInstance().getConversationCache().getConversation(cid);
        try {
            cache.lock.readLock().lock();
            MessageImpl msg = MessageDao.queryLatest(cid, conversation);
            if (msg != null) {
                TraceLog.logInfo("[TAG] MsgCache lastMsg", "[CACHE] getLastMsg, cid=" + cid
                                + " mid=" + msg.mMid);
            }
            return msg;
        } finally {
            cache.lock.readLock().unlock();
        }
    }

    /**
     * Get a message by mid
     *
     * @param cid Conversation identifier Nonnull
     * @param mid Message mid Nonnull
     * @return the query result or null if not found
     */
    public MessageImpl getMessage(String cid, long mid) {
        if (TextUtils.isEmpty(cid) || mid == 0) {
            return null;
        }

        CacheWindow cache = getCache(cid);
        try {
            cache.lock.readLock().lock();
            MessageImpl msg = cache.getByMid(mid);
            if (msg == null) {
                ConversationImpl conversation = IMModule.getInstance().getConversationCache()
                                .getConversation(cid);
                msg = store.queryByMid(cid, mid, conversation);
            }
            return msg;
        } finally {
            cache.lock.readLock().unlock();
        }
    }

    /**
     * Get message by localId
     *
     * @param cid Conversation identifier, Nonnull
     * @param senderId Message sender openId
     * @param localId Message local identify
     * @return the query result or NULL
     */
    public MessageImpl getMessageByLocalId(String cid, long senderId, String localId) {
        if (TextUtils.isEmpty(cid) || TextUtils.isEmpty(localId)) {
            return null;
        }

        CacheWindow cache = getCache(cid);
        ConversationImpl conversation = IMModule.getInstance().getConversationCache().getConversation(cid);
        try {
            cache.lock.readLock().lock();
            return store.queryBySenderAndLocalId(cid, senderId, localId, conversation);
        } finally {
            cache.lock.readLock().unlock();
        }
    }

    /**
     * Get count between startMessage and stopMessage
     *
     * @param cid conversation identifier
     * @param startMessage start message
     * @param stopMessage stop message
     * @param creatorType creator type
     * @return messages count from start message to stop message, 0 if params
     *         invalid
     */
    public int countMessages(String cid, Message startMessage, Message stopMessage,
                    Message.CreatorType creatorType) {
        if (TextUtils.isEmpty(cid) || startMessage == null || stopMessage == null) {
            return 0;
        }
        return store.countBetween(cid, startMessage, stopMessage, creatorType);
    }

    /**
     * Find target message with offset by creator type from database.
     *
     * @param cid conversation identifier
     * @param message current message, nonnull.
     * @param offset +/- any integer, 0 = query itself
     * @param creatorType creator type
     * @param isContinued continued query or not
     * @return result message found, or NULL
     */
    public Message findMessage(String cid, Message message, int offset,
                    Message.CreatorType creatorType, boolean isContinued) {
        if (TextUtils.isEmpty(cid) || message == null) {
            return null;
        }

        ConversationImpl conversation = IMModule.getInstance().getConversationCache().getConversation(cid);
        return store.queryAdjacent(cid, message, offset, creatorType, isContinued,
                        conversation);
    }

    /**
     * Get messages by mid list
     *
     * @param cid conversation identifier
     * @param mids message's mid
     * @return messages
     */
    public List<MessageImpl> getMessagesByIds(String cid, List<Long> mids) {
        if (TextUtils.isEmpty(cid) || mids == null || mids.isEmpty()) {
            return null;
        }

        ConversationImpl conversation = IMModule.getInstance().getConversationCache().getConversation(cid);

        return store.queryByMids(conversation, mids);
    }

    /**
     * Soft references message object
     */
    static class SoftMessageRef extends SoftReference<MessageImpl> {
        protected long mMid;
        protected long mCreatedAt;

        public SoftMessageRef(MessageImpl message) {
            super(message);
            mMid = message.mMid;
            mCreatedAt = message.mCreatedAt;
        }
    }

    /**
     * Get or create message cache window
     *
     * @param cid Conversation identifier Nonnull
     * @return Conversation cache
     */
    private CacheWindow getCache(String cid) {
        CacheWindow cache = caches.get(cid);
        if (cache == null) {
            cache = new CacheWindow();
            CacheWindow existing = caches.putIfAbsent(cid, cache);
            if (existing != null) {
                cache = existing;
            }
        }
        return cache;
    }

    public void clear() {
        caches.clear();
    }

    /**
     * The Cache window
     *
     * @Notice: 1. SoftReference to message 2. Cache window's lock is per
     *          conversation
     */
    static class CacheWindow {
        protected final ReadWriteLock lock = new ReentrantReadWriteLock();
        protected List<SoftMessageRef> refs = new ArrayList<SoftMessageRef>(20);

        private CacheWindow() {}

        /**
         * Get message by mid, searching backward from the tail
         *
         * @param mid message mid
         * @return message cache object
         */
        public MessageImpl getByMid(long mid) {
            int s = refs.size() - 1;
            for (int i = s; i >= 0; i--) {
                SoftMessageRef ref = refs.get(i);
                if (ref.mMid == mid) {
                    return ref.get();
                }
            }
            return null;
        }

        /**
         * Find message index in cache window by mid only
         *
         * @param mid message mid
         * @return index or -1
         */
        public int indexOfMid(long mid) {
            int s = refs.size() - 1;
            for (int i = s; i >= 0; i--) {
                SoftMessageRef ref = refs.get(i);
                if (ref.mMid == mid) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Find message index in cache window if already exist
         *
         * @param message message object
         * @return index or -1
         */
        public int indexOfMessage(MessageImpl message) {
            if (message == null || refs.size() == 0) {
                return -1;
            }

            return findIndex(message.mMid, message.mCreatedAt);
        }

        /**
         * Use binary search by created time to find the message index
         *
         * @param mid message mid
         * @param createdAt message created time
         * @return index or -1
         */
        private int findIndex(long mid, long createdAt) {
            int left = 0;
            int right = refs.size() - 1;

            while (left <= right) {
                int middle = (left + right) / 2;
                if (mid == refs.get(middle).mMid) {
                    return middle;
                }
                if (createdAt > refs.get(middle).mCreatedAt) {
                    left = middle + 1;
                } else {
                    right = middle - 1;
                }
            }

            return -1;
        }

        /**
         * Get message by message object
         *
         * @return message cache object
         */
        public MessageImpl getByMessage(MessageImpl message) {
            int index = indexOfMessage(message);
            return (index == -1) ? null : refs.get(index).get();
        }

        /**
         * Get message by index
         *
         * @param index non-negative index
         * @return message cache object
         */
        public MessageImpl getMessageAt(int index) {
            return index < 0 ? null : refs.get(index).get();
        }

        /**
         * Set message to index
         *
         * @param index non-negative index
         * @param message message object
         * @return SoftRef instance
         */
        public SoftMessageRef setAt(int index, MessageImpl message) {
            return index < 0 ? null : refs.set(index, new SoftMessageRef(message));
        }

        /**
         * Get message ref by index
         *
         * @param index non-negative index
         * @return message cache shell
         */
        public SoftMessageRef getRefAt(int index) {
            return index < 0 ? null : refs.get(index);
        }

        /**
         * Remove message object from cache window
         *
         * @param message The message be removed
         */
        public void removeMessage(MessageImpl message) {
            int index = indexOfMessage(message);
            if (index != -1) {
                refs.remove(index);
            }
        }

        /**
         * Remove message by index
         *
         * @param index index of message to be removed
         * @return the removed message or null
         */
        public MessageImpl removeAt(int index) {
            if (index >= 0) {
                SoftMessageRef ref = refs.remove(index);
                if (ref != null) {
                    return ref.get();
                }
            }

            return null;
        }

        /**
         * Add message to cache window
         *
         * @param object MessageImpl object
         * @return If success return TRUE, else FALSE
         */
        public boolean addMessage(MessageImpl object) {
            if (object != null) {
                if (!refs.isEmpty()) {
                    int maxIndex = refs.size() - 1;
                    for (int i = maxIndex; i > 0; i--) {
                        SoftMessageRef ref = refs.get(i);
                        if (object.mCreatedAt >= ref.mCreatedAt) {
                            if (ref.mMid != object.mMid) {
                                refs.add((i + 1), new SoftMessageRef(object));
                                return true;
                            }
                            return false;
                        }
                    }

                    SoftMessageRef firstRef = refs.get(0);
                    if (object.mCreatedAt >= firstRef.mCreatedAt) {
                        if (firstRef.mMid != object.mMid) {
                            refs.add(1, new SoftMessageRef(object));
                            return true;
                        }
                    }
                } else {
                    refs.add(new SoftMessageRef(object));
                    return true;
                }
            }

            return false;
        }

        /**
         * Append all messages to window
         *
         * @param list message list
         */
        public void appendAll(List<MessageImpl> list) {
            if (list != null) {
                List<SoftMessageRef> wrapList = new ArrayList<SoftMessageRef>();
                for (MessageImpl msg : list) {
                    wrapList.add(new SoftMessageRef(msg));
                }
                refs.addAll(wrapList);
            }
        }

        /**
         * Insert all message to cache window
         *
         * @param location location index
         * @param list message list
         */
        public void insertAll(int location, List<MessageImpl> list) {
            if (list != null) {
                List<SoftMessageRef> wrapList = new ArrayList<SoftMessageRef>();
                for (MessageImpl msg : list) {
                    wrapList.add(new SoftMessageRef(msg));
                }
                refs.addAll(location, wrapList);
            }
        }

        /**
         * Get cache window message count
         *
         * @return count
         */
        public int size() {
            return refs.size();
        }

        /**
         * If cache is empty
         *
         * @return true of false
         */
        public boolean isEmpty() {
            return refs.isEmpty();
        }

        /**
         * Clear all messages in window
         */
        public void clear() {
            refs.clear();
        }
    }

    private boolean shouldNotify(Conversation conversation) {
        return (conversation != null && ConversationCache.isVisible(conversation));
    }

    /**
     * Remove conversation
     *
     * @param cid Conversation identifier, nonnull
     */
    public void removeConversation(String cid) {
        if (!TextUtils.isEmpty(cid)) {
            CacheWindow cache = getCache(cid);
            try {
                cache.lock.writeLock().lock();
                caches.remove(cid);

                // Clear conversation messages in database
                if (store.clearConversation(cid) > 0) {
                    ConversationImpl co = IMModule.getInstance().getConversationCache().getConversation(cid);
                    if (shouldNotify(co)) {
                        ConversationNotifier.notifyClearMessage(co);
                    }
                    IMModule.getInstance().getConversationCache().updateLastMessage(cid,
                                    null);
                }
            } finally {
                cache.lock.writeLock().unlock();
            }
        }
    }
}
