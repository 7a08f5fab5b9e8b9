/*
 * The conversation operations of the logged-in user that are not those of one conversation:
 * create, list, get, hide, status, QR code check, unread totals and the listeners. Remote calls run
 * as RpcTasks on the shared executor through ConversationRpc; their results are merged into
 * ConversationCache before the caller hears of them. The conversation list is read from the server
 * once after login (or after the database was found broken) and from the cache afterwards.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.models.CreateConversationModel;
import com.alibaba.wukong.im.context.IMModule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Kept as one instance that is reached through getInstance, so every caller works on the same
 * IMModule cache and rpc objects.
 */
public class ConversationServiceImpl implements ConversationService {

    /**
     * The instance is built on the first call, when the JVM initializes SingletonHolder; class
     * initialization runs once, so concurrent first calls still get the same object.
     */
    public static ConversationService getInstance() {
        return SingletonHolder.instance;
    }

    static class SingletonHolder {
        public static ConversationServiceImpl instance = new ConversationServiceImpl();

        private SingletonHolder() {
        }
    }

    /**
     * Private, so SingletonHolder is the only place an instance is made.
     */
    private ConversationServiceImpl() {
    }

    /** A database found broken and deleted: the conversations are to be read again. */
    static void resetLoadedState() {
        IMModule.getInstance().getConversationCache().clear();
    }

    @Override
    public void createConversation(Callback<Conversation> callback, String title, String icon, final Message message,
                                   int type, long tag, Map<String, String> extension, Long... openIds) {
        // The message is checked before the login state. If either check fails the method returns
        // at once and no task is started.
        if (!RequestUtils.checkMessage(callback, message) || !RequestUtils.checkLogin(callback)) {
            return;
        }
        final CreateConversationModel model = new CreateConversationModel();
        // A null varargs array stays null rather than becoming an empty list; Arrays.asList gives
        // a fixed-size view backed by the array.
        model.openIds = openIds == null ? null : Arrays.asList(openIds);
        model.type = type;
        model.title = title;
        model.icon = icon;
        model.tag = tag;
        model.extension = extension;
        // Each task built with true here overrides processResult, and each built with false does
        // not.
        new RpcTask<Void, ConversationImpl>(callback, true, ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<ConversationImpl> listener) {
                // The message is turned into its send model by ConversationImpl.sendModel and goes
                // up with the create request in one call.
                rpc().createConversation(model, ConversationImpl.sendModel(message), listener);
            }

            @Override
            public RpcResult processResult(RpcResult rpcResult) {
                // The caller receives the cached copy of the new conversation, not the server's
                // object.
                return merged(rpcResult);
            }
        }.start();
    }

    @Override
    public void listConversations(Callback<List<Conversation>> callback, final int count) {
        if (!RequestUtils.checkLogin(callback)) {
            return;
        }
        new RpcTask<Void, List<Conversation>>(callback, false, ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, final Callback<List<Conversation>> listener) {
                // The static flag decides the source: once it is set, later calls read only from
                // the cache and never ask the server.
                if (ConversationCache.initialized) {
                    listener.onSuccess(cache().getConversations(count));
                    return;
                }
                // First call after login, or after the flag was left unset: the count newest
                // conversations come from the server.
                rpc().listNewestConversations(count, new Callback<List<ConversationImpl>>() {
                    @Override
                    public void onSuccess(final List<ConversationImpl> conversations) {
                        // The merge and the flag are set on the shared executor. The flag is set
                        // only after the merge, so a call that finds it true reads a cache that
                        // already holds the server's list.
                        ImContext.getInstance().getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                // A null or empty reply merges nothing but still sets the flag, so
                                // an account with no conversations is not fetched from the server
                                // on every call.
                                if (conversations != null && !conversations.isEmpty()) {
                                    cache().bulkMerge(conversations);
                                }
                                ConversationCache.initialized = true;
                                listener.onSuccess(cache().getConversations(count));
                            }
                        });
                    }

                    @Override
                    public void onException(String code, String reason) {
                        // A failure leaves the flag unset, so the next call asks the server again.
                        listener.onException(code, reason);
                    }

                    // Progress from the server read is not passed on.
                    @Override
                    public void onProgress(List<ConversationImpl> data, int progress) {
                    }
                });
            }
        }.start();
    }

    @Override
    public void listLocalGroupConversations(Callback<List<Conversation>> callback, final int count) {
        if (!RequestUtils.checkLogin(callback)) {
            return;
        }
        new RpcTask<Void, List<Conversation>>(callback, false, ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<List<Conversation>> listener) {
                // Answered from the cache alone, with no server call.
                listener.onSuccess(cache().getGroupConversations(count));
            }
        }.start();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void listGroupConversations(Callback<List<Conversation>> callback, final long cursor, final int count) {
        if (!RequestUtils.checkLogin(callback)) {
            return;
        }
        // List<ConversationImpl> is no subtype of List<Conversation>, so the callback is cast raw;
        // after erasure the list reaches it unchanged.
        new RpcTask<Void, List<ConversationImpl>>((Callback) callback, true, ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<List<ConversationImpl>> listener) {
                // The server pages from cursor, count at a time; each page is merged into the
                // cache by mergedList.
                rpc().listGroupConversations(cursor, count, listener);
            }

            @Override
            public RpcResult processResult(RpcResult rpcResult) {
                return mergedList(rpcResult);
            }
        }.start();
    }

    @Override
    public void getConversation(Callback<Conversation> callback, final String conversationId) {
        if (!RequestUtils.checkLogin(callback)) {
            return;
        }
        new RpcTask<Void, ConversationImpl>(callback, true, ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<ConversationImpl> listener) {
                // A cache hit skips the server. merged then finds the result identical to the
                // cached object and does not merge it again.
                ConversationImpl cached = cache().getConversation(conversationId);
                if (cached != null) {
                    listener.onSuccess(cached);
                } else {
                    rpc().getConversation(conversationId, listener);
                }
            }

            @Override
            public RpcResult processResult(RpcResult rpcResult) {
                return merged(rpcResult);
            }
        }.start();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void getConversations(Callback<List<Conversation>> callback, final String... conversationIds) {
        if (!RequestUtils.checkLogin(callback)) {
            return;
        }
        new RpcTask<Void, List<ConversationImpl>>((Callback) callback, true, ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<List<ConversationImpl>> listener) {
                rpc().getConversations(conversationIds == null ? null : Arrays.asList(conversationIds), listener);
            }

            @Override
            public RpcResult processResult(RpcResult rpcResult) {
                return mergedList(rpcResult);
            }
        }.start();
    }

    @Override
    public void hideConversations(Callback<Void> callback, final String... conversationIds) {
        if (!RequestUtils.checkLogin(callback)) {
            return;
        }
        new RpcTask<Void, Void>(callback, true, ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<Void> listener) {
                rpc().hideConversations(conversationIds == null ? null : Arrays.asList(conversationIds), listener);
            }

            @Override
            public RpcResult processResult(RpcResult rpcResult) {
                // The cache hides the ids only after the server accepted the change; on failure
                // the cache is left as it was.
                if (rpcResult.mIsSuccess) {
                    cache().hideConversations(conversationIds);
                }
                return rpcResult;
            }
        }.start();
    }

    @Override
    public void updateStatus(Callback<Void> callback, final Conversation.ConversationStatus status,
                             final String... conversationIds) {
        if (!RequestUtils.checkLogin(callback)) {
            return;
        }
        new RpcTask<Void, Void>(callback, true, ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<Void> listener) {
                rpc().updateStatus(conversationIds == null ? null : Arrays.asList(conversationIds),
                        status.typeValue(), listener);
            }

            @Override
            public RpcResult processResult(RpcResult rpcResult) {
                if (rpcResult.mIsSuccess) {
                    // Each id's status is set in the cache once the server has confirmed the whole
                    // batch.
                    for (String cid : conversationIds) {
                        cache().updateStatus(cid, status);
                    }
                }
                return rpcResult;
            }
        }.start();
    }

    @Override
    public void checkConversationCode(Callback<ConversationCard> callback, final String code) {
        if (!RequestUtils.checkLogin(callback)) {
            return;
        }
        // The card is passed to the caller as it comes and is not stored in the cache.
        new RpcTask<Void, ConversationCard>(callback, false, ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<ConversationCard> listener) {
                rpc().checkConversationCode(code, listener);
            }
        }.start();
    }

    @Override
    public void getTotalUnreadCount(Callback<Integer> callback, final boolean includeNotificationOff) {
        if (!RequestUtils.checkLogin(callback)) {
            return;
        }
        new RpcTask<Void, Integer>(callback, false, ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<Integer> listener) {
                // The total is counted from the cache only; includeNotificationOff is passed
                // straight to the count.
                listener.onSuccess(cache().getUnreadCount(includeNotificationOff));
            }
        }.start();
    }

    @Override
    public void clearAllUnreadCount(Callback<Void> callback) {
        if (!RequestUtils.checkLogin(callback)) {
            return;
        }
        new RpcTask<Void, Void>(callback, false, ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<Void> listener) {
                // Unread counts are cleared only in the cache, with no server call, and success is
                // reported after the clear returns.
                cache().clearAllUnread();
                listener.onSuccess(null);
            }
        }.start();
    }

    @Override
    public void addConversationListener(ConversationListener listener) {
        // Listeners are kept by the static ConversationNotifier, not by this instance.
        ConversationNotifier.addConversationListener(listener);
    }

    @Override
    public void removeConversationListener(ConversationListener listener) {
        ConversationNotifier.removeConversationListener(listener);
    }

    @Override
    public void addConversationChangeListener(ConversationChangeListener listener) {
        ConversationNotifier.addConversationChangeListener(listener);
    }

    @Override
    public void removeConversationChangeListener(ConversationChangeListener listener) {
        ConversationNotifier.removeConversationChangeListener(listener);
    }

    /** A conversation from the server joins the cache; the caller gets the cached copy. */
    private static RpcTask<Void, ConversationImpl>.RpcResult merged(RpcTask<Void, ConversationImpl>.RpcResult rpcResult) {
        ConversationImpl conversation = rpcResult.mRpcResult;
        // The identity check skips the merge when the result already is the cache's own object,
        // which is what getConversation hands over on a cache hit.
        if (rpcResult.mIsSuccess && conversation != null
                && conversation != cache().peekConversation(conversation.conversationId)) {
            cache().mergeConversation(conversation);
            // Read back after the merge so the caller holds the cache's instance. If the cache
            // returns null, the server's object is kept.
            ConversationImpl cached = cache().getConversation(conversation.conversationId);
            if (cached != null) {
                rpcResult.mRpcResult = cached;
            }
        }
        return rpcResult;
    }

    private static RpcTask<Void, List<ConversationImpl>>.RpcResult mergedList(
            RpcTask<Void, List<ConversationImpl>>.RpcResult rpcResult) {
        // A failed, null or empty result is passed on unchanged.
        if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null && !rpcResult.mRpcResult.isEmpty()) {
            // The list returned by bulkMergeGet replaces the server's list; a null return keeps
            // the server's list.
            List<ConversationImpl> all = cache().bulkMergeGet(rpcResult.mRpcResult);
            if (all != null) {
                rpcResult.mRpcResult = all;
            }
        }
        return rpcResult;
    }

    /**
     * Looked up on every use, so whatever cache IMModule holds at that moment is the one used.
     */
    private static ConversationCache cache() {
        return IMModule.getInstance().getConversationCache();
    }

    private static ConversationRpc rpc() {
        return IMModule.getInstance().getConversationRpc();
    }
}
