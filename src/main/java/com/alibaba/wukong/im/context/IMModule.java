/*
 * Gathers the IM SDK's shared pieces in one process-wide object. init(Context) gives the context
 * to PrefsTools and DBManager, then files the six service singletons in a map keyed by their
 * interface, and getService reads them back from that map. The caches and RPC helpers are created
 * once with the module, and every getter hands out that same instance. A service registered later,
 * or again under the same interface, replaces the earlier entry.
 */
package com.alibaba.wukong.im.context;

import android.content.Context;

import com.alibaba.bee.DBManager;
import com.alibaba.wukong.im.ConversationCache;
import com.alibaba.wukong.im.ConversationRpc;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.ConversationServiceImpl;
import com.alibaba.wukong.im.FollowCache;
import com.alibaba.wukong.im.FollowRpc;
import com.alibaba.wukong.im.FollowService;
import com.alibaba.wukong.im.FollowServiceImpl;
import com.alibaba.wukong.im.UserCache;
import com.alibaba.wukong.im.UserRpc;
import com.alibaba.wukong.im.UserService;
import com.alibaba.wukong.im.UserServiceImpl;
import com.alibaba.wukong.settings.CloudSettingService;
import com.alibaba.wukong.settings.CloudSettingServiceImpl;
import com.alibaba.wukong.im.MessageCache;
import com.alibaba.wukong.im.MessageRpc;
import com.alibaba.wukong.im.MessageService;
import com.alibaba.wukong.im.MessageServiceImpl;
import com.alibaba.wukong.sync.SyncService;
import com.alibaba.wukong.utils.PrefsTools;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the IM SDK's parts: the preferences, the database, and each service by its interface.
 */
public class IMModule {

    /**
     * A ConcurrentHashMap, so lookups from any thread see registrations. It accepts no null key or
     * value, so registering null throws NullPointerException.
     */
    private final Map<Class<?>, Object> mServices = new ConcurrentHashMap<Class<?>, Object>();
    private final UserCache mUserCache = new UserCache();
    private final UserRpc mUserRpc = new UserRpc();
    private final FollowCache mFollowCache = new FollowCache();
    private final FollowRpc mFollowRpc = new FollowRpc();

    private final ConversationCache mConversationCache = new ConversationCache();
    private final ConversationRpc mConversationRpc = new ConversationRpc();
    private final MessageCache mMessageCache = new MessageCache();
    private final MessageRpc mMessageRpc = new MessageRpc();

    /**
     * Holder idiom: INSTANCE is built the first time getInstance runs, and the JVM's class
     * initialisation creates it only once, even with concurrent callers.
     */
    private static class InstanceHolder {
        static final IMModule INSTANCE = new IMModule();
    }

    public static IMModule getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private IMModule() {
    }

    /**
     * Preferences and the database get the context before any service is registered. Calling init
     * again re-registers the same interfaces, overwriting their entries.
     */
    public void init(Context context) {
        PrefsTools.getInstance().init(context);
        DBManager.getInstance().init(context);
        registerService(SyncService.class, SyncService.getInstance());
        registerService(UserService.class, UserServiceImpl.getService());
        registerService(FollowService.class, FollowServiceImpl.getInstance());
        registerService(CloudSettingService.class, CloudSettingServiceImpl.getInstance());
        registerService(ConversationService.class, ConversationServiceImpl.getInstance());
        registerService(MessageService.class, MessageServiceImpl.getInstance());
    }

    public <T> void registerService(Class<T> clazz, T service) {
        mServices.put(clazz, service);
    }

    /**
     * Returns null for an interface that was never registered, because Class.cast passes null
     * through.
     */
    public <T> T getService(Class<T> clazz) {
        return clazz.cast(mServices.get(clazz));
    }

    public UserCache getUserCache() {
        return mUserCache;
    }

    public UserRpc getUserRpc() {
        return mUserRpc;
    }

    public FollowCache getFollowCache() {
        return mFollowCache;
    }

    public FollowRpc getFollowRpc() {
        return mFollowRpc;
    }

    /**
     * Not a field: it asks PrefsTools for its own singleton on each call.
     */
    public PrefsTools getPrefsTools() {
        return PrefsTools.getInstance();
    }

    public MessageCache getMessageCache() {
        return mMessageCache;
    }

    public MessageRpc getMessageRpc() {
        return mMessageRpc;
    }

    public ConversationCache getConversationCache() {
        return mConversationCache;
    }

    public ConversationRpc getConversationRpc() {
        return mConversationRpc;
    }
}
