package com.alibaba.wukong.im;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.im.Conversation.ConversationStatus;
import com.alibaba.wukong.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ConversationCache {
    static boolean initialized = false;

    private boolean loaded = false;
    private ReadWriteLock cacheLock = new ReentrantReadWriteLock();
    private ConversationDB conversationDao;
    private static final Map<String, ConversationImpl> visibleCache =
            new ConcurrentHashMap<String, ConversationImpl>();
    private static final Map<String, ConversationImpl> hiddenCache =
            new ConcurrentHashMap<String, ConversationImpl>();

    public ConversationCache() {
        conversationDao = new ConversationDB();
    }

    private boolean ensureLoaded() {
        if (!loaded) {
            try {
                cacheLock.writeLock().lock();
                List<ConversationImpl> conversations = conversationDao.loadConversations();
                if (null == conversations) {
                    return false;
                }
                visibleCache.clear();
                hiddenCache.clear();
                for (ConversationImpl conv : conversations) {
                    cacheConversation(conv);
                }
                loaded = true;
            }
            finally {
                cacheLock.writeLock().unlock();
            }
        }
        return true;
    }

    public static boolean isVisible(Conversation conversation) {
        boolean rt = false;
        if (null != conversation) {
            ConversationStatus status = conversation.status();
            rt = (status == ConversationStatus.NORMAL) || (status == ConversationStatus.KICKOUT)
                    || (status == ConversationStatus.DISBAND);
        }
        return rt;
    }

    public static boolean hasLeft(Conversation conversation) {
        boolean rt = true;
        if (null != conversation) {
            ConversationStatus status = conversation.status();
            rt = (status == ConversationStatus.QUIT)
                    || (status == ConversationStatus.KICKOUT)
                    || (status == ConversationStatus.DISBAND);
        }
        return rt;
    }

    public int mergeConversation(ConversationImpl conversation) {
        int rt = 0; // 0-ignore 1-update 2-insert
        if (!ensureLoaded()) {
            return rt;
        }

        if (null == conversation) {
            TraceLog.logError("[TAG] ConvCache merge", "[CACHE] param conv null");
            return rt;
        }

        TraceWrapper trace = null;
        try {
            cacheLock.writeLock().lock();
            trace = TraceLog.beginTrace("[TAG] ConvCache merge");
            trace.info("[CACHE] merge, cid=" + conversation.conversationId);

            ConversationImpl exist = lookupConversation(conversation.conversationId);

            if (null == exist) { // none exists,insert
                long ret = conversationDao.insertConversation(conversation);
                if (ret <= 0) {
                    trace.error("[CACHE] insert conv err " + ret);
                    return rt;
                }
                exist = conversation;
                rt = 2;
            }
            else { // merge
                long ret = conversationDao.updateConversation(conversation);
                if (ret <= 0) {
                    trace.error("[CACHE] update conv err " + ret);
                    return rt;
                }

                conversation.draft = exist.draft; // 草稿会更新到db，但新对象中不会包含其值
                conversation.mUnreadCount = exist.mUnreadCount;
                conversation.hasUnreadAtMe = exist.hasUnreadAtMe;
                conversation.mLocalExtras = exist.mLocalExtras;
                conversation.mLastModify = exist.mLastModify;
                exist.copyFrom(conversation);
                hiddenCache.remove(conversation.conversationId);
                visibleCache.remove(conversation.conversationId);

                rt = 1;
            }

            // 更新last_msg信息
            conversationDao.replaceLastMessage(conversation.conversationId,
                    conversation.latestMessage);

            cacheConversation(exist);
            if (isVisible(exist)) {
                if (rt == 2) {
                    ConversationNotifier.notifyConversationAdded(exist);
                }
            }
        }
        finally {
            cacheLock.writeLock().unlock();
            TraceLog.closeTrace(trace);
        }
        return rt;
    }

    public ArrayList<ConversationImpl> bulkMerge(List<ConversationImpl> conversations) {
        ArrayList<ConversationImpl> added = null;
        if (!ensureLoaded()) {
            return added;
        }

        if (null == conversations || conversations.isEmpty()) {
            TraceLog.logError("[TAG] ConvCache bkMerge", "[CACHE] param convs null");
            return added;
        }

        TraceWrapper trace = null;
        try {
            cacheLock.writeLock().lock();
            trace = TraceLog.beginTrace("[TAG] ConvCache bkMerge");
            trace.info("[CACHE] bulk merge, sz=" + conversations.size());

            // merge cache and db
            if (conversationDao.bulkMerge(conversations) == 0) {
                trace.error("[CACHE] bulk merge err");
                return added;
            }

            added = new ArrayList<ConversationImpl>(conversations.size());

            for (ConversationImpl conversation : conversations) {
                ConversationImpl exist = visibleCache.get(conversation.conversationId);
                if (exist == null) {
                    exist = hiddenCache.get(conversation.conversationId);
                }
                if (null != exist) {
                    // merge
                    conversation.draft = exist.draft; // 草稿会更新到db，但新对象中不会包含其值
                    conversation.mUnreadCount = exist.mUnreadCount;
                    conversation.hasUnreadAtMe = exist.hasUnreadAtMe;
                    conversation.mLocalExtras = exist.mLocalExtras;
                    conversation.mLastModify = exist.mLastModify;
                    exist.copyFrom(conversation);
                    hiddenCache.remove(conversation.conversationId);
                    visibleCache.remove(conversation.conversationId);
                    cacheConversation(exist);
                }
                else {
                    cacheConversation(conversation);
                    if (ConversationCache.isVisible(conversation)) {
                        added.add(conversation);
                    }
                }
            }

            // 更新最后一条消息的信息
            conversationDao.saveLastMessages(added);

            ConversationNotifier.notifyConversationAdded(new ArrayList<Conversation>(added));

        } finally {
            cacheLock.writeLock().unlock();
            TraceLog.closeTrace(trace);
        }

        return added;
    }

    public ArrayList<ConversationImpl> bulkMergeGet(List<ConversationImpl> conversations) {
        ArrayList<ConversationImpl> allList = null;
        if (!ensureLoaded()) {
            return allList;
        }

        if (null == conversations || conversations.isEmpty()) {
            TraceLog.logError("[TAG] ConvCache bkMergeGet", "[CACHE] param convs null");
            return allList;
        }

        TraceWrapper trace = null;
        try {
            cacheLock.writeLock().lock();
            trace = TraceLog.beginTrace("[TAG] ConvCache bkMergeGet");
            trace.info("[CACHE] bulk merge get, sz=" + conversations.size());
            allList = new ArrayList<ConversationImpl>(conversations.size());
            for (ConversationImpl conversation : conversations) {
                ConversationImpl exist = visibleCache.get(conversation.conversationId);
                if (exist == null) {
                    exist = hiddenCache.get(conversation.conversationId);
                }
                if (null != exist) {
                    // merge
                    conversation.draft = exist.draft; // 草稿会更新到db，但新对象中不会包含其值
                    conversation.mUnreadCount = exist.mUnreadCount;
                    conversation.hasUnreadAtMe = exist.hasUnreadAtMe;
                    conversation.mLocalExtras = exist.mLocalExtras;
                    conversation.mLastModify = exist.mLastModify;
                    exist.copyFrom(conversation);
                    hiddenCache.remove(conversation.conversationId);
                    visibleCache.remove(conversation.conversationId);
                    cacheConversation(exist);
                    allList.add(exist);
                }
                else {
                    cacheConversation(conversation);
                    allList.add(conversation);
                }
            }
        } finally {
            cacheLock.writeLock().unlock();
            TraceLog.closeTrace(trace);
        }
        return allList;
    }

    public int bulkSave(List<ConversationImpl> conversations) {
        int ret = conversationDao.bulkMerge(conversations);
        if (ret <= 0) {
            TraceLog.logError("[TAG] ConvCache saveDB", "[CACHE] bulk merge err " + ret);
        }
        return ret;
    }

    public boolean deleteConversation(String cid) {
        boolean rt = false;

        if (TextUtils.isEmpty(cid)) {
            return rt;
        }

        if (!ensureLoaded()) {
            return rt;
        }

        try {
            cacheLock.writeLock().lock();
            int ret = conversationDao.deleteByCid(cid);
            if (ret != 0) {
                ConversationImpl conv = lookupConversation(cid);

                if (null != conv) {
                    conv.status = ConversationStatus.QUIT;
                    visibleCache.remove(cid);
                    hiddenCache.remove(cid);

                    ConversationNotifier.notifyConversationRemoved(conv);
                }
                rt = true;
            }
            else {
                TraceLog.logError("[TAG] ConvCache del", "[CACHE] del conv err");
            }
        }
        finally {
            cacheLock.writeLock().unlock();
        }
        return rt;
    }

    public boolean hideConversations(String... cids) {
        boolean rt = false;

        if (cids == null || cids.length == 0) {
            return rt;
        }

        if (!ensureLoaded()) {
            return rt;
        }

        TraceWrapper trace = null;
        try {
            cacheLock.writeLock().lock();
            trace = TraceLog.beginTrace("[TAG] ConvCache hides");
            trace.info("[CACHE] hide conv, size=" + cids.length);

            ArrayList<Conversation> list = new ArrayList<Conversation>();
            for (String cid : cids) {
                ConversationImpl conv = lookupConversation(cid);
                if (null == conv) {
                    trace.error("[CACHE] param conv null, cid=" + cid);
                    continue;
                }

                ConversationStatus status = conv.status;
                if (status == ConversationStatus.NORMAL) {
                    ContentValues values = new ContentValues();
                    values.put("status", ConversationStatus.HIDE.typeValue());
                    int ret = conversationDao.updateByCid(cid, values);
                    if (ret == 0) {
                        trace.error("[CACHE] update conv status err " + ret);
                        continue;
                    }
                    conv.status = ConversationStatus.HIDE;
                    visibleCache.remove(cid);
                    hiddenCache.put(cid, conv);
                }
                else if (hasLeft(conv)) {
                    int ret = conversationDao.deleteByCid(cid);
                    if (ret == 0) {
                        trace.error("[CACHE] delete conv err " + ret);
                        continue;
                    }
                    conv.status = ConversationStatus.QUIT;
                    visibleCache.remove(cid);
                    hiddenCache.remove(cid);
                }
                list.add(conv);
            }
            ConversationNotifier.notifyConversationRemoved(list);

            rt = true;
        }
        finally {
            cacheLock.writeLock().unlock();
            TraceLog.closeTrace(trace);
        }
        return rt;
    }

    public boolean updateStatus(String cid, ConversationStatus status) {
        boolean rt = false;

        if (!ensureLoaded()) {
            return rt;
        }
        if (TextUtils.isEmpty(cid) || status == null) {
            TraceLog.logError("[TAG] ConvCache update status", "[CACHE] param cid or status null");
            return rt;
        }

        TraceWrapper trace = null;
        try {
            cacheLock.writeLock().lock();
            trace = TraceLog.beginTrace("[TAG] ConvCache update status");
            trace.info("[CACHE] update status, cid=" + cid);
            ConversationImpl conv = lookupConversation(cid);
            if (null == conv) {
                trace.error("[CACHE] param conv null");
                return rt;
            }
            ContentValues values = new ContentValues();
            values.put("status", status.typeValue());
            int ret = conversationDao.updateByCid(cid, values);
            if (ret == 0) {
                trace.error("[CACHE] update conv status err " + ret);
                return rt;
            }
            if (ConversationCache.isVisible(conv)) {
                conv.status = status;
                if (!ConversationCache.isVisible(conv)) { // visible变成invisible
                    visibleCache.remove(cid);
                    hiddenCache.put(cid, conv);
                    ConversationNotifier.notifyConversationRemoved(conv);
                }
                else { // 仍然是visible
                    if (status == ConversationStatus.KICKOUT
                            || status == ConversationStatus.DISBAND) {
                        ConversationNotifier.notifyStatusChanged(conv);
                    }
                }
            }
            else {
                conv.status = status;
                if (ConversationCache.isVisible(conv)) { // invisible变成visible
                    hiddenCache.remove(cid);
                    visibleCache.put(cid, conv);
                    ConversationNotifier.notifyConversationAdded(conv);
                }
            }

            rt = true;
        }
        finally {
            cacheLock.writeLock().unlock();
            TraceLog.closeTrace(trace);
        }
        return rt;
    }

    public boolean updateMemberCount(String cid, int memberCount) {
        boolean rt = false;

        if (TextUtils.isEmpty(cid) || memberCount <= 0 || !ensureLoaded()) {
            return rt;
        }

        try {
            cacheLock.writeLock().lock();
            ConversationImpl conv = lookupConversation(cid);
            if (null == conv) {
                return rt;
            }

            if (conv.memberCount == memberCount) {
                return true;
            }

            ContentValues values = new ContentValues();
            values.put("memberCount", memberCount);
            int ret = conversationDao.updateByCid(cid, values);
            if (ret <= 0) {
                return rt;
            }

            conv.memberCount = memberCount;
            if (ConversationCache.isVisible(conv)) {
                ConversationNotifier.notifyMemberCountChanged(conv);
            }

            // 从db删除成员
            if (conversationDao.clearMembers(cid) > 0) {
                conv.members = null;
            }

            rt = true;
        }
        finally {
            cacheLock.writeLock().unlock();
        }
        return rt;
    }

    public void updateLastMessages(Map<String, MessageImpl> lastMsgs) {
        if (lastMsgs == null || lastMsgs.isEmpty() || !ensureLoaded()) {
            return;
        }

        try {
            cacheLock.writeLock().lock();

            ArrayList<Conversation> updateCoList = new ArrayList<Conversation>();
            ArrayList<Conversation> addCoList = new ArrayList<Conversation>();

            Iterator<Map.Entry<String, MessageImpl>> it = lastMsgs.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, MessageImpl> entry = it.next();
                String cid = entry.getKey();
                ConversationImpl conv = lookupConversation(cid);
                if (conv == null) {
                    continue;
                }

                if (!ConversationCache.isVisible(conv)) {
                    addCoList.add(conv);
                }

                if (applyLastMessage(cid, entry.getValue(), false, true)) {
                    // 记录有最后一条消息的cid
                    if (ConversationCache.isVisible(conv)) {
                        updateCoList.add(conv);
                    }
                }
            }

            if (!addCoList.isEmpty()) {
                ConversationNotifier.notifyConversationAdded(addCoList);
            }

            if (!updateCoList.isEmpty()) {
                ConversationNotifier.notifyLatestMessageChanged(updateCoList);
            }

        } finally {
            cacheLock.writeLock().unlock();
        }

    }

    public boolean updateLastMessage(String cid, MessageImpl message) {
        return updateLastMessage(cid, message, true);
    }

    public boolean updateLastMessage(String cid, MessageImpl message, boolean enableSilent) {
        boolean rt = false;

        if (!ensureLoaded()) {
            return rt;
        }

        try {
            cacheLock.writeLock().lock();

            rt = applyLastMessage(cid, message, true, enableSilent);

        } finally {
            cacheLock.writeLock().unlock();
        }
        return rt;
    }

    private boolean applyLastMessage(String cid, MessageImpl message, boolean isNotify, boolean enableSilent) {
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] ConvCache update lastMsg");
            trace.info("[CACHE] update last msg, cid=" + cid);

            ConversationImpl conv = lookupConversation(cid);
            if (null == conv) {
                trace.error("[CACHE] param conv null");
                return false;
            }

            long ret = 0;
            if (null == message) { // delete mode
                ret = conversationDao.deleteLastMessage(cid);
            }
            else { // merge mode
                long newCreatedAt = message.createdAt();
                Message oldLastMessage = conv.latestMessage;

                if (oldLastMessage != null && oldLastMessage.status() == Message.MessageStatus.DELETED) {
                    ret = conversationDao.replaceLastMessage(cid, message);
                }
                else if (oldLastMessage == null || newCreatedAt >= oldLastMessage.createdAt()
                                    || (newCreatedAt < oldLastMessage.createdAt() && oldLastMessage.equals(message))) {
                    ret = conversationDao.replaceLastMessage(cid, message);
                    // 只有写入成功才更新lastModify
                    if(ret > 0) {
                        // SILENT消息不改变lastModify
                        if (!enableSilent || message.messageType() != Message.MessageType.SILENT) {
                            ContentValues values = new ContentValues();
                            values.put("lastModify", newCreatedAt);
                            int lastModifyRet = conversationDao.updateByCid(cid, values);
                            if (lastModifyRet > 0) {
                                conv.mLastModify = newCreatedAt;
                            }
                        }
                    }
                }
                else {
                    trace.error( "[CACHE] not last msg:" + oldLastMessage.createdAt() + "->" + newCreatedAt);
                    return false;
                }
            }

            if (ret == 0) {
                trace.error("[CACHE] update last msg err");
                return false;
            }
            conv.latestMessage = message;

            if (isNotify && ConversationCache.isVisible(conv)) {
                ConversationNotifier.notifyLatestMessageChanged(conv);
            }
        }
        finally {
            TraceLog.closeTrace(trace);
        }
        return true;
    }

    public boolean updateTitle(String cid, String newTitle) {
        boolean rt = false;
        if (!ensureLoaded()) {
            return rt;
        }
        try {
            cacheLock.writeLock().lock();

            ConversationImpl conv = lookupConversation(cid);
            if (null == conv) {
                return rt;
            }

            if (TextUtils.equals(conv.title, newTitle)) {
                return true;
            }

            ContentValues values = new ContentValues();
            values.put("title", newTitle == null ? "" : newTitle);
            int ret = conversationDao.updateByCid(cid, values);
            if (ret == 0) {
                return rt;
            }
            conv.title = newTitle;

            if (ConversationCache.isVisible(conv)) {
                ConversationNotifier.notifyTitleChanged(conv);
            }

            rt = true;
        }
        finally {
            cacheLock.writeLock().unlock();
        }
        return rt;
    }

    private void cacheConversation(ConversationImpl conv) {
        if (conv != null && !TextUtils.isEmpty(conv.conversationId)) {
            if (ConversationCache.isVisible(conv)) {
                visibleCache.put(conv.conversationId, conv);
            }
            else {
                hiddenCache.put(conv.conversationId, conv);
            }
        }
    }

    public boolean updateIcon(String cid, String icon) {
        boolean rt = false;

        if (!ensureLoaded()) {
            return rt;
        }

        try {
            cacheLock.writeLock().lock();
            ConversationImpl conv = lookupConversation(cid);
            if (null == conv) {
                return rt;
            }

            if (TextUtils.equals(conv.icon, icon)) {
                return true;
            }

            ContentValues values = new ContentValues();
            values.put("icon", icon == null ? "" : icon);
            int ret = conversationDao.updateByCid(cid, values);
            if (ret == 0) {
                return rt;
            }
            conv.icon = icon;

            if (ConversationCache.isVisible(conv)) {
                ConversationNotifier.notifyIconChanged(conv);
            }

            rt = true;
        }
        finally {
            cacheLock.writeLock().unlock();
        }
        return rt;
    }

    public boolean updateNotification(String cid, boolean enable) {
        boolean rt = false;

        if (!ensureLoaded()) {
            return rt;
        }

        try {
            cacheLock.writeLock().lock();
            ConversationImpl conv = lookupConversation(cid);
            if (null == conv) {
                return rt;
            }

            if (conv.notificationEnabled == enable) {
                return true;
            }

            ContentValues values = new ContentValues();
            values.put("isNotification", enable ? 1 : 0);
            int ret = conversationDao.updateByCid(cid, values);
            if (ret <= 0) {
                return rt;
            }
            conv.notificationEnabled = enable;

            if (ConversationCache.isVisible(conv)) {
                ConversationNotifier.notifyNotificationChanged(conv);
            }

            rt = true;
        }
        finally {
            cacheLock.writeLock().unlock();
        }
        return rt;
    }

    public boolean updateSound(String cid, String sound) {
        boolean rt = false;

        if (!ensureLoaded()) {
            return rt;
        }

        try {
            cacheLock.writeLock().lock();
            ConversationImpl conv = lookupConversation(cid);
            if (null == conv) {
                return rt;
            }

            if (TextUtils.equals(conv.notificationSound, sound)) {
                return true;
            }

            ContentValues values = new ContentValues();
            values.put("notificationSound", sound);
            int ret = conversationDao.updateByCid(cid, values);
            if (ret <= 0) {
                return rt;
            }
            conv.notificationSound = sound;

            if (ConversationCache.isVisible(conv)) {
                ConversationNotifier.notifyNotificationSoundChanged(conv);
            }

            rt = true;
        }
        finally {
            cacheLock.writeLock().unlock();
        }
        return rt;
    }

    public boolean updateUnreadCount(String cid, int unreadCount) {
        boolean rt = false;

        if (unreadCount < 0 || !ensureLoaded()) {
            return rt;
        }

        TraceWrapper trace = null;
        try {
            cacheLock.writeLock().lock();

            trace = TraceLog.beginTrace("[TAG] update unread");
            trace.info("[CACHE] update unread, cid=" + cid + " count=" + unreadCount);

            ConversationImpl conv = lookupConversation(cid);
            if (null == conv) {
                return rt;
            }

            if (conv.mUnreadCount == unreadCount) {
                return true;
            }

            ContentValues values = new ContentValues();
            values.put("unreadCount", unreadCount);
            int ret = conversationDao.updateByCid(cid, values);
            if (ret == 0) {
                return rt;
            }
            conv.mUnreadCount = unreadCount;

            if (ConversationCache.isVisible(conv)) {
                ConversationNotifier.notifyUnreadCountChanged(conv);
            }

            rt = true;
        }
        finally {
            cacheLock.writeLock().unlock();
            TraceLog.closeTrace(trace);
        }
        return rt;
    }

    public boolean clearUnreadCounts(List<String> cids) {

        if (cids == null || cids.isEmpty() || !ensureLoaded()) {
            return false;
        }

        boolean rt = false;

        try {
            cacheLock.writeLock().lock();

            ContentValues values = new ContentValues();
            values.put("unreadCount", 0);
            int ret = conversationDao.updateByCids(cids, values);
            if (ret == 0) {
                return true;
            }

            ArrayList<Conversation> convList = new ArrayList<Conversation>();
            for (String cid : cids) {
                ConversationImpl conv = lookupConversation(cid);
                if (null != conv) {
                    conv.mUnreadCount = 0;
                    convList.add(conv);
                }
            }

            ConversationNotifier.notifyUnreadCountChanged(convList);
            rt = true;

        } finally {
            cacheLock.writeLock().unlock();
        }

        return rt;
    }

    public boolean addUnreadCount(String cid, int delta) {
        boolean rt = false;

        if (!ensureLoaded()) {
            return rt;
        }

        try {
            cacheLock.writeLock().lock();
            ConversationImpl conv = lookupConversation(cid);
            if (null == conv) {
                return rt;
            }

            if (delta == 0) {
                return true;
            }

            int newUnreadCount = conv.mUnreadCount + delta;
            if (newUnreadCount < 0) {
                newUnreadCount = 0;
            }

            ContentValues values = new ContentValues();
            values.put("unreadCount", newUnreadCount);
            int ret = conversationDao.updateByCid(cid, values);
            if (ret == 0) {
                return rt;
            }
            conv.mUnreadCount = newUnreadCount;

            if (ConversationCache.isVisible(conv)) {
                ConversationNotifier.notifyUnreadCountChanged(conv);
            }

            rt = true;
        }
        finally {
            cacheLock.writeLock().unlock();
        }
        return rt;
    }

    public boolean updateDraft(String cid, String draft) {
        boolean rt = false;

        if (!ensureLoaded()) {
            return rt;
        }

        try {
            cacheLock.writeLock().lock();
            ConversationImpl conv = lookupConversation(cid);
            if (null == conv) {
                return rt;
            }
            if (TextUtils.equals(conv.draft, draft)) {
                return true;
            }

            ContentValues values = new ContentValues();
            values.put("draftContent", draft == null ? "" : draft);
            int ret = conversationDao.updateByCid(cid, values);
            if (ret == 0) {
                return rt;
            }
            conv.draft = draft;

            if (ConversationCache.isVisible(conv)) {
                ConversationNotifier.notifyDraftChanged(conv);
            }

            rt = true;
        }
        finally {
            cacheLock.writeLock().unlock();
        }
        return rt;
    }

    public List<Conversation> getConversations(int count) {

        if (!ensureLoaded()) {
            return null;
        }

        TraceWrapper trace = null;
        try {
            cacheLock.readLock().lock();

            trace = TraceLog.beginTrace("[TAG] ConvCache getConvs");
            ArrayList<Conversation> all = new ArrayList<Conversation>(visibleCache.values());
            Collections.sort(all);

            trace.info("[CACHE] get convs sz=" + all.size());
            if (count < all.size()) {
                return all.subList(0, count);
            }
            return all;
        }
        finally {
            cacheLock.readLock().unlock();
            TraceLog.closeTrace(trace);
        }
    }

    public List<Conversation> getGroupConversations(int count) {
        if (!ensureLoaded()) {
            return null;
        }
        TraceWrapper trace = null;
        try {
            cacheLock.readLock().lock();
            trace = TraceLog.beginTrace("[TAG] ConvCache getGpConvs");
            List<Conversation> groupList = new ArrayList<Conversation>();
            Collection<ConversationImpl> conversations = visibleCache.values();
            for (ConversationImpl conv : conversations) {
                if (conv.type == 2) {
                    groupList.add(conv);
                }
            }
            Collection<ConversationImpl> hides = hiddenCache.values();
            for (ConversationImpl conv : hides) {
                if (conv.type == 2) {
                    groupList.add(conv);
                }
            }
            trace.info("[CACHE] get gp convs sz=" + groupList.size());
            if (count < groupList.size()) {
                return groupList.subList(0, count);
            }
            return groupList;
        } finally {
            cacheLock.readLock().unlock();
            TraceLog.closeTrace(trace);
        }
    }

    public ConversationImpl peekConversation(String cid) {
        if (TextUtils.isEmpty(cid)) {
            return null;
        }
        try {
            cacheLock.readLock().lock();
            ConversationImpl cached = visibleCache.get(cid);
            if (cached == null) {
                cached = hiddenCache.get(cid);
            }
            return cached;
        } finally {
            cacheLock.readLock().unlock();
        }
    }

    public ConversationImpl getConversation(String cid) {
        if (!ensureLoaded()) {
            return null;
        }
        try {
            cacheLock.readLock().lock();
            return lookupConversation(cid);
        }
        finally {
            cacheLock.readLock().unlock();
        }
    }

    public void clear() {
        TraceWrapper trace = null;
        try {
            cacheLock.writeLock().lock();
            trace = TraceLog.beginTrace("[TAG] ConvCache clear");
            initialized =false;
            visibleCache.clear();
            hiddenCache.clear();
            loaded = false;
            trace.info("[CACHE] clear convs");
        } finally {
            cacheLock.writeLock().unlock();
            TraceLog.closeTrace(trace);
        }
    }

    public boolean updateAtStatus(String cid, boolean hasAt) {
        boolean rt = false;
        if (!ensureLoaded()) {
            return rt;
        }
        try {
            cacheLock.writeLock().lock();
            ConversationImpl conv = lookupConversation(cid);
            if (null == conv) {
                return rt;
            }
            ContentValues values = new ContentValues();
            values.put("atStatus", hasAt ? 1 : 0);
            int ret = conversationDao.updateByCid(cid, values);
            if (ret <= 0) {
                return rt;
            }
            conv.hasUnreadAtMe = hasAt;
            if (ConversationCache.isVisible(conv)) {
                ConversationNotifier.notifyAtMeStatusChanged(conv);
            }
            rt = true;
        } finally {
            cacheLock.writeLock().unlock();
        }
        return rt;
    }

    public boolean updateTag(String cid, long tag) {
        boolean rt = false;
        if (!ensureLoaded()) {
            return rt;
        }
        try {
            cacheLock.writeLock().lock();
            ConversationImpl conv = lookupConversation(cid);
            if (null == conv) {
                return rt;
            }
            if (conv.mTag == tag) {
                return true;
            }
            ContentValues values = new ContentValues();
            values.put("tag", tag);
            int ret = conversationDao.updateByCid(cid, values);
            if (ret <= 0) {
                return rt;
            }
            conv.mTag = tag;
            if (ConversationCache.isVisible(conv) || conv.status() == ConversationStatus.OFFLINE) {
                ConversationNotifier.notifyTagChanged(conv);
            }
            rt = true;
        } finally {
            cacheLock.writeLock().unlock();
        }
        return rt;
    }

    public boolean updateExtension(String cid, Map<String, String> extension) {
        boolean rt = false;
        if (!ensureLoaded()) {
            return rt;
        }
        try {
            cacheLock.writeLock().lock();
            ConversationImpl conv = lookupConversation(cid);
            if (null == conv) {
                return rt;
            }
            if ((null == extension && null == conv.mExtension)
                    || (null != extension && extension.equals(conv.mExtension))) {
                return true;
            }
            ContentValues values = new ContentValues();
            values.put("ext", Utils.toJson(extension));
            int ret = conversationDao.updateByCid(cid, values);
            if (ret <= 0) {
                return rt;
            }
            conv.mExtension = extension;
            if (ConversationCache.isVisible(conv) || conv.status() == ConversationStatus.OFFLINE) {
                ConversationNotifier.notifyExtensionChanged(conv);
            }
            rt = true;
        } finally {
            cacheLock.writeLock().unlock();
        }
        return rt;
    }

    private ConversationImpl lookupConversation(String cid) {
        if (TextUtils.isEmpty(cid)) {
            return null;
        }

        ConversationImpl conv = visibleCache.get(cid);
        if (null == conv) {
            conv = hiddenCache.get(cid);
        }

        // 内存中没有时从db加载
        if (null == conv) {
            Log.v("ConversationCache", "memory cache & db is out of sync");
            conv = conversationDao.queryByCid(cid);
            if (null != conv) {
                cacheConversation(conv);
            }
            else {
                TraceLog.logError("[TAG] ConvCache chkGetConv", "[CACHE] get conv local nil");
            }
        }

        return conv;
    }

    public boolean updateLocalExtras(String cid, Map<String, String> extras) {
        boolean rt = false;
        if (!ensureLoaded()) {
            return rt;
        }
        try {
            cacheLock.writeLock().lock();
            ConversationImpl conv = lookupConversation(cid);
            if (null == conv) {
                return rt;
            }
            ContentValues values = new ContentValues();
            values.put("desc", Utils.toJson(extras));
            int ret = conversationDao.updateByCid(cid, values);
            if (ret <= 0) {
                return rt;
            }
            conv.mLocalExtras = extras;
            if (ConversationCache.isVisible(conv)) {
                ConversationNotifier.notifyLocalExtrasChanged(conv);
            }
            rt = true;
        } finally {
            cacheLock.writeLock().unlock();
        }
        return rt;
    }

    public int getUnreadCount(boolean containNotificationOff) {
        int count = 0;
        if (!ensureLoaded()) {
            return count;
        }
        try {
            cacheLock.readLock().lock();
            Collection<ConversationImpl> conversations = visibleCache.values();
            if (containNotificationOff) {
                for (ConversationImpl conv : conversations) {
                    count += conv.mUnreadCount;
                }
            }
            else {
                for (ConversationImpl conv : conversations) {
                    if (conv.isNotificationEnabled()) {
                        count += conv.mUnreadCount;
                    }
                }
            }
        } finally {
            cacheLock.readLock().unlock();
        }
        return count;
    }

    public boolean updateTop(String cid, long top) {
        boolean rt = false;
        if (!ensureLoaded()) {
            return rt;
        }
        try {
            cacheLock.writeLock().lock();
            ConversationImpl conv = lookupConversation(cid);
            if (null == conv) {
                return rt;
            }
            if (conv.top == top) {
                return true;
            }
            long currentTime = System.currentTimeMillis(); 
            ContentValues values = new ContentValues();
            values.put("top", top);
            values.put("lastModify", currentTime);
            int ret = conversationDao.updateByCid(cid, values);
            if (ret == 0) {
                return rt;
            }
            conv.top = top;
            conv.mLastModify = currentTime;
            if (ConversationCache.isVisible(conv)) {
                ConversationNotifier.notifyTopChanged(conv);
            }
            rt = true;
        } finally {
            cacheLock.writeLock().unlock();
        }
        return rt;
    }

    public void saveAll(List<ConversationImpl> conversations) {
        if (conversations != null && !conversations.isEmpty()) {
            conversationDao.saveLastMessages(conversations);
        }
    }

    public boolean clearAllUnread() {
        boolean rt = false;
        if (!ensureLoaded()) {
            return rt;
        }
        try {
            cacheLock.writeLock().lock();

            ContentValues values = new ContentValues();
            values.put("unreadCount", 0);
            int ret = conversationDao.updateAll(values);
            if (ret == 0) {
                return true;
            }

            ArrayList<Conversation> convList = new ArrayList<Conversation>();
            // visible conv
            Collection<ConversationImpl> visibleConvs = visibleCache.values();
            for (ConversationImpl conv : visibleConvs) {
                if (null != conv && conv.mUnreadCount != 0) {
                    conv.mUnreadCount = 0;
                    convList.add(conv);
                }
            }
            ConversationNotifier.notifyUnreadCountChanged(convList);

            // invisible conv
            Collection<ConversationImpl> hideConvs = hiddenCache.values();
            for (ConversationImpl conv : hideConvs) {
                if (null != conv && conv.mUnreadCount != 0) {
                    conv.mUnreadCount = 0;
                }
            }
            rt = true;
        }
        finally {
            cacheLock.writeLock().unlock();
        }
        return rt;
    }

    public boolean updateFlag(String cid, int flag) {
        boolean rt = false;
        if (!ensureLoaded()) {
            return rt;
        }
        try {
            cacheLock.writeLock().lock();
            ConversationImpl conv = lookupConversation(cid);
            if (null == conv) {
                return rt;
            }
            conv.mFlag = flag;
            rt = true;
        }
        finally {
            cacheLock.writeLock().unlock();
        }
        return rt;
    }

    public boolean updateAuthority(String cid, int authority) {
        boolean rt = false;
        if (!ensureLoaded()) {
            return rt;
        }
        try {
            cacheLock.writeLock().lock();
            ConversationImpl conv = lookupConversation(cid);
            if (null == conv) {
                return rt;
            }

            if (conv.authority == authority) {
                return true;
            }

            // 更新db
            ContentValues values = new ContentValues();
            values.put("authority", authority);
            int ret = conversationDao.updateByCid(cid, values);
            if (ret <= 0) {
                return rt;
            }
            conv.authority = authority;
            if (ConversationCache.isVisible(conv) || conv.status() == ConversationStatus.OFFLINE) {
                ConversationNotifier.notifyAuthorityChanged(conv);
            }
            rt = true;
        } finally {
            cacheLock.writeLock().unlock();
        }
        return rt;
    }

    public boolean updateMembers(String cid, List<MemberInfo> members) {
        boolean rt = false;
        if (!ensureLoaded()) {
            return rt;
        }
        try {
            cacheLock.writeLock().lock();
            ConversationImpl conv = lookupConversation(cid);
            if (null == conv) {
                return rt;
            }
            // 更新db
            int ret = conversationDao.updateMembers(cid, members);
            if (ret <= 0) {
                return rt;
            }
            conv.members = members;
            rt = true;
        } finally {
            cacheLock.writeLock().unlock();
        }
        return rt;
    }

    public boolean updateMemberLimit(String cid, int memberLimit) {
        boolean rt = false;
        if (!ensureLoaded()) {
            return rt;
        }
        try {
            cacheLock.writeLock().lock();
            ConversationImpl conv = lookupConversation(cid);
            if (null == conv) {
                return rt;
            }
            if (conv.memberLimit == memberLimit) {
                return true;
            }

            // 更新db
            ContentValues values = new ContentValues();
            values.put("memberLimit", memberLimit);
            int ret = conversationDao.updateByCid(cid, values);
            if (ret <= 0) {
                return rt;
            }
            conv.memberLimit = memberLimit;
            if (ConversationCache.isVisible(conv)) {
                ConversationNotifier.notifyMemberLimitChanged(conv);
            }
            rt = true;
        } finally {
            cacheLock.writeLock().unlock();
        }
        return rt;
    }

    public boolean updateCategory(String cid, int groupLevel) {
        boolean rt = false;
        if (!ensureLoaded()) {
            return rt;
        }
        try {
            cacheLock.writeLock().lock();
            ConversationImpl conv = lookupConversation(cid);
            if (null == conv) {
                return rt;
            }
            if (conv.groupLevel == groupLevel) {
                return true;
            }
            ContentValues values = new ContentValues();
            values.put("category", groupLevel);
            int ret = conversationDao.updateByCid(cid, values);
            if (ret <= 0) {
                return rt;
            }
            conv.groupLevel = groupLevel;
            if (ConversationCache.isVisible(conv)) {
                ConversationNotifier.notifyGroupLevelChanged(conv);
            }
            rt = true;
        } finally {
            cacheLock.writeLock().unlock();
        }
        return rt;
    }
}
