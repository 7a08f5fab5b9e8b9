/*
 * Exposes the public message operations: listener registration forwarded to MessageNotifier,
 * message removal, and a global MessageProxy setting. removeMessages validates input and login,
 * then runs an RpcTask on the shared executor. That task deletes server-valid ids remotely and, on
 * success, drops every given id from the local cache. removeLocalMessages skips the server and
 * only edits the cache. Both removals end in removeCachedMessages, which also repairs the
 * conversation's latest message when it was one of the removed ids. The single instance is created
 * lazily by the nested holder class.
 */
package com.alibaba.wukong.im;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.im.context.IMModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessageServiceImpl implements MessageService {

    /**
     * The JVM initialises the holder class on first access, so the instance is built once, lazily,
     * without explicit locking.
     */
    public static MessageService getInstance() {
        return SingletonHolder.instance;
    }

    static class SingletonHolder {
        public static MessageServiceImpl instance = new MessageServiceImpl();

        private SingletonHolder() {
        }
    }

    private MessageServiceImpl() {
    }

    @Override
    public void addMessageListener(MessageListener listener) {
        // A null listener is ignored without error.
        if (listener != null){
            MessageNotifier.addListener(listener);
        }
    }

    @Override
    public void removeMessageListener(MessageListener listener) {
        if (listener != null){
            MessageNotifier.removeListener(listener);
        }
    }

    @Override
    public void removeMessages(final Callback<Void> callback,
                               final String cid,
                               final Long... messageIds) {
        TraceWrapper trace = null;

        // The try/finally closes the trace on every exit, including the early returns after a
        // failed check.
        try {
            trace = TraceLog.beginTrace("[TAG] Remove msgs start");
            trace.info("[API] RemoveMsgs start -> cid=" + cid);
            // A failed check reports error code 101002 through the callback and returns before any
            // task is created.
            if (TextUtils.isEmpty(cid)) {
                trace.error("[API] Param conv null");
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR conversationId is invalid");
                return;
            }
            if (messageIds == null || messageIds.length == 0) {
                trace.error("[API] Param msgIds null");
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid messageIds");
                return;
            }
            // Nothing is started unless checkLogin, which is handed the callback, returns true.
            if (!RequestUtils.checkLogin(callback)) {
                return;
            }
            // allMids keeps every id exactly as passed, nulls included; it is a fixed-size view of
            // the varargs array and is what the cache removal uses, while the RPC gets only the
            // filtered subset.
            final List<Long> allMids = Arrays.asList(messageIds);
            trace.info("[API] MsgIds sz=" + messageIds.length);
            new RpcTask<Void, Void>(callback, true, ImContext.getInstance().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, final Callback<Void> listener) {
                    // only ids known to the server are removed remotely
                    List<Long> onlineMids = new ArrayList<Long>();
                    for (Long mid : messageIds) {
                        if (mid != null && !RequestUtils.isInvalidMid(mid.longValue())) {
                            onlineMids.add(mid);
                        }
                    }
                    // If every id is filtered out, for example a call whose only id is null, no
                    // server call is made and the listener is told of success directly.
                    if (!onlineMids.isEmpty()) {
                        IMModule.getInstance().getMessageRpc().removeMessages(onlineMids, listener);
                    } else {
                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                    }
                }

                @Override
                public RpcTask<Void, Void>.RpcResult processResult(RpcTask<Void, Void>.RpcResult rpcResult) {
                    // The cache is only touched after a successful result, so a failed server
                    // removal leaves all local messages in place.
                    if (rpcResult.mIsSuccess) {
                        removeCachedMessages(cid, allMids);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    @Override
    public void removeLocalMessages(final Callback<Void> callback,
                                    final String cid,
                                    final Long... messageIds) {
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] Remove local msgs start");
            if (TextUtils.isEmpty(cid)) {
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR conversationId is invalid");
                return;
            }
            if (messageIds == null || messageIds.length == 0) {
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid messageIds");
                return;
            }
            trace.info("[API] RemoveLocalMsgs start -> cid=" + cid + " size=" + messageIds.length);
            if (!RequestUtils.checkLogin(callback)) {
                return;
            }
            // The task does purely local work and reports straight to the caller's callback.
            new RpcTask<Void, Void>(callback, false, ImContext.getInstance().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, final Callback<Void> listener) {
                    // Ids are used unfiltered here, so nulls and ids that removeMessages would
                    // skip for the server are all passed to the cache.
                    final List<Long> allMids = Arrays.asList(messageIds);
                    removeCachedMessages(cid, allMids);
                    CallbackUtils.onSuccess(callback, null);
                }
            }.start();
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    private void removeCachedMessages(final String cid, final List<Long> mids) {
        // removeMessages returns the messages it actually removed; a null or empty result means
        // none of the ids were cached, and the conversation is left alone.
        ArrayList<Message> list = IMModule.getInstance().getMessageCache().removeMessages(cid, mids);
        if (list != null && !list.isEmpty()) {
            ConversationImpl conversation = IMModule.getInstance().getConversationCache().getConversation(cid);
            if (conversation != null) {
                // Example: with latest mid 9 and mids [9, 7], message 9 is marked DELETED and the
                // conversation's latest becomes the newest message still cached, say 8; a
                // conversation with no latest message is refreshed the same way.
                MessageImpl message = (MessageImpl) conversation.latestMessage();
                // the latest message was removed, so the conversation takes the newest remaining one
                if (message == null || mids.contains(message.mMid)) {
                    if (message != null) {
                        // The removed object is still referenced by the conversation, so its
                        // status is changed in place.
                        message.mMessageStatus = Message.MessageStatus.DELETED;
                    }
                    // This lookup runs after removeMessages, so the removed ids are already gone
                    // from the cache when the replacement is chosen.
                    MessageImpl lastCached = IMModule.getInstance().getMessageCache().getLastMessage(cid);
                    IMModule.getInstance().getConversationCache().updateLastMessage(cid, lastCached);
                }
            }
        }
    }

    @Override
    public Message buildTextMessage(String text) {
        return build(new ContentWrapper.TextMessageContent(text, null, null));
    }

    @Override
    public Message buildImageMessage(String url, long size, int picType) {
        return build(new ContentWrapper.ImageMessageContent(url, size, picType, 0, null, 0));
    }

    @Override
    public Message buildAudioMessage(String url, long duration, List<Integer> volumns) {
        return build(new ContentWrapper.AudioMessageContent(url, duration, volumns));
    }

    @Override
    public Message buildAudioMessage(String url, long duration, List<Integer> volumns, boolean streaming) {
        MessageImpl message = (MessageImpl) buildAudioMessage(url, duration, volumns);
        message.mController = streaming ? new AudioStreamControllerImpl() : null;
        return message;
    }

    @Override
    public Message buildFileMessage(String url, long size, String fileName, String fileType) {
        return build(new ContentWrapper.FileMessageContent(url, size, fileName, fileType));
    }

    /** A new unsent message of the current user: a negative id until the server gives one. */
    private static MessageImpl build(MessageContent content) {
        MessageImpl message = MessageImpl.newInstance();
        message.mMid = RequestUtils.generateNegativeId();
        message.mLocalId = RequestUtils.generateId();
        message.mSenderId = ImContext.getInstance().getUid();
        message.mCreatedAt = System.currentTimeMillis();
        message.mMessageType = Message.MessageType.NORMAL;
        message.mCreatorType = Message.CreatorType.SELF;
        message.mMessageContent = content;
        return message;
    }

    @Override
    public void listMessages(Callback<List<Message>> callback, final String cid, final Message from, final int count) {
        if (TextUtils.isEmpty(cid)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR conversationId is invalid");
            return;
        }
        if (!RequestUtils.checkLogin(callback)) {
            return;
        }
        new RpcTask<Void, List<Message>>(callback, false, ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<List<Message>> listener) {
                List<MessageImpl> list = IMModule.getInstance().getMessageCache().getMessages(cid, (MessageImpl) from, count, false);
                listener.onSuccess(list == null ? new ArrayList<Message>() : new ArrayList<Message>(list));
            }
        }.start();
    }

    @Override
    public void listRemoteMessages(Callback<List<Message>> callback, final String cid, final Message from, final int count) {
        if (TextUtils.isEmpty(cid)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR conversationId is invalid");
            return;
        }
        if (!RequestUtils.checkLogin(callback)) {
            return;
        }
        new RpcTask<Void, List<Message>>(callback, true, ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, final Callback<List<Message>> listener) {
                IMModule.getInstance().getMessageRpc().listMessages(cid, (MessageImpl) from, false, count,
                        new Callback<List<MessageImpl>>() {
                            @Override
                            public void onSuccess(List<MessageImpl> list) {
                                // kept locally, so the next local page holds them
                                try {
                                    IMModule.getInstance().getMessageCache().bulkInsert(cid, list);
                                } catch (IMException e) {
                                    TraceLog.logError("[TAG] List remote msgs", "[API] save err " + e.getMessage());
                                }
                                listener.onSuccess(new ArrayList<Message>(list));
                            }

                            @Override
                            public void onException(String code, String reason) {
                                listener.onException(code, reason);
                            }

                            @Override
                            public void onProgress(List<MessageImpl> data, int progress) {
                            }
                        });
            }
        }.start();
    }

    @Override
    public void setMessageProxy(MessageProxy proxy) {
        // The proxy is stored in a static field of MessageImpl, so it applies to every message in
        // the process; null is stored as given.
        MessageImpl.mProxy = proxy;
    }
}
