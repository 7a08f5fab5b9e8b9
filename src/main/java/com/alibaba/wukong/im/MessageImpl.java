/*
 * Implements a chat message that carries its own send, forward, delete, read, recall and metadata
 * operations. Each remote operation checks its parameters and login first, then starts an RpcTask
 * on the ImContext executor. The RPC runs in onExecuteRpc, and processResult writes a successful
 * result into the message cache and, where the latest message can change, the conversation cache.
 * RequestUtils.isInvalidMid tells whether the message has a server-assigned id. That choice
 * decides between a first send and a forward, and lets delete and private-tag updates skip the RPC
 * for local-only messages. Operations are traced, and every trace is closed in a finally block.
 */
package com.alibaba.wukong.im;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.im.context.IMModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Message Entity.
 *
 */
public class MessageImpl implements Message {
    private static final long serialVersionUID = 7113016418373461228L;
    /**
     * Used only by canRecall, where it is added to mSentLocalTime.
     */
    private static final int RECALL_LIMIT_TIME = 1000 * 60 * 3; // recall limit time 3 minutes

    static {
        // A failed registration is logged and swallowed, because an exception escaping a static
        // initializer would stop the class from loading.
        try {
            StatisticsReporter.register(SendTask.STATS_MODEL, SendTask.TOTAL_METRIC);
        } catch (Exception e) {
            Log.e("Message", "[IM] Stats reg error", e);
        }
    }

    /**
     * When set, newInstance delegates creation to it instead of building a plain MessageImpl.
     */
    static MessageProxy mProxy;

    /**
     * Being transient keeps it out of Java serialization, so a deserialized message has no
     * controller and doSend takes the save-and-send path.
     */
    transient AudioStreamControllerImpl mController;

    protected MessageImpl() {
    }

    private ImContext getIMContext() {
        return ImContext.getInstance();
    }
    /**
     * Defaults to empty, and equals ignores empty local ids, so such messages can only match by
     * server id.
     */
    String mLocalId = "";
    long mSentLocalTime;
    long mCreatedAt;
    Message.CreatorType mCreatorType;
    ConversationImpl mConversation;
    long mMid;
    long mSenderId;

    MessageContent mMessageContent;
    int mTemplateId;
    Message.MessageType mMessageType;

    /**
     * New messages start OFFLINE; doSend moves them to SENDING, and SendTask.processResult moves
     * them to SENT or back to OFFLINE.
     */
    Message.MessageStatus mMessageStatus = MessageStatus.OFFLINE;
    int mTotalCount;
    int mUnreadCount;
	int mRecallStatus;
	Map<String, String> mExtension;
    Map<String, String> mLocalExtras;
    long mTag;
    long mPrivateTag;
    Map<String, String> mPrivateExtension;
    long mLastModify;

    Map<Long, String> mAtOpenIds;
    boolean mIsRead;
    public int mFlag;
    /**
     * Returned unchanged by sendProgress; no code in this class writes it after initialization.
     */
    int mSendProgress = 0;

    @Override
    public final Conversation conversation() {
        return mConversation;
    }

    @Override
    public final long messageId() {
        return mMid;
    }

    @Override
    public final String localId() {
        return mLocalId;
    }

    /**
     * Synchronized so that validation and task start of concurrent calls on one instance do not
     * interleave. A null conversation, an empty id, a QUIT or KICKOUT status, missing content or a
     * logged-out session is reported to the handler before any RPC.
     */
    @Override
    public final synchronized void sendTo(final Conversation conversation, Callback<Message> handler) {
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] Msg send start");
            if (conversation == null) {
                trace.error("[API] Param conv null");
                CallbackUtils.onException(handler, "101002", "PARAMETER_ERR conversation is empty");
                return;
            }
            final String cid = conversation.conversationId();
            trace.info("[API] sendMsg start->" + mMid + " cid=" + cid);
            if (TextUtils.isEmpty(cid) ||
                    conversation.status() == Conversation.ConversationStatus.QUIT
                    || conversation.status() == Conversation.ConversationStatus.KICKOUT) {
                trace.error("[API] Param cid null or conv status err " + conversation.status());
                CallbackUtils.onException(handler, "101002", "PARAMETER_ERR conversation is invalid");
                return;
            }

            if (mMessageContent == null) {
                trace.error("[API] Param msg content null");
                CallbackUtils.onException(handler, "101002", "PARAMETER_ERR message has no messageContent");
                return;
            }

            if (!RequestUtils.checkLogin(handler)) {
                return;
            }

            // Kept so that SendTask can replace the cache entry stored under the pre-send id with
            // the server's copy.
            final long oldMid = mMid;
            // A message without a valid server id is sent for the first time; one that already has
            // an id is forwarded to cid instead.
            if (RequestUtils.isInvalidMid(mMid)) {
                new SendTask(handler, getIMContext().getExecutor(), cid, oldMid) {
                    @Override
                    public void onExecuteRpc(Void param, Callback<MessageImpl> rpcHandler) {
                        // The cached conversation is preferred over the caller's object, so the
                        // message links to the instance that the caches update.
                        ConversationImpl conv = IMModule.getInstance().getConversationCache().getConversation(cid);
                        if (conv == null) {
                            mConversation = (ConversationImpl) conversation;
                        } else {
                            mConversation = conv;
                        }
                        doSend(cid, rpcHandler);
                    }
                }.start();
            } else {
                new RpcTask<Void, MessageImpl>(handler, true, getIMContext().getExecutor()) {
                    @Override
                    public void onExecuteRpc(Void param, Callback<MessageImpl> rpcHandler) {
                        IMModule.getInstance().getMessageRpc().forwardMessage(MessageImpl.this, cid, rpcHandler);
                    }

                    @Override
                    public RpcTask<Void, MessageImpl>.RpcResult processResult(RpcTask<Void, MessageImpl>.RpcResult rpcResult) {
                        TraceWrapper trace = null;
                        try {
                            trace = TraceLog.beginTrace("[TAG] Msg send after");
                            // A failed forward is only traced; this message's status and the
                            // caches are left untouched.
                            if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                                trace.info("[API] Rpc forward msg " + rpcResult.mRpcResult.messageId() + " suc,t="
                                        + rpcResult.mRpcResult.createdAt());
                                // The server's forwarded copy, not this instance, is stamped with
                                // the local send time, saved, and made the conversation's latest
                                // message.
                                MessageImpl mi = rpcResult.mRpcResult;
                                mi.mSentLocalTime = System.currentTimeMillis();
                                IMModule.getInstance().getMessageCache().insert(cid, mi);
                                IMModule.getInstance().getConversationCache().updateLastMessage(cid, mi);
                            } else {
                                trace.error("[API] Rpc forward msg err " + rpcResult.mErrCode + " " + rpcResult.mErrDesc);
                            }
                        } catch (IMException e) {
                            trace.error("[API] forward save msg err");
                        } finally {
                            TraceLog.closeTrace(trace);
                        }
                        return rpcResult;
                    }

                }.start();
            }
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    /**
     * Marks the message as SENDING by the current user and derives receiver counts from the member
     * count. With 5 members, mTotalCount is 5 and mUnreadCount starts at 4, because the sender is
     * excluded.
     */
    private void doSend(String cid, Callback<MessageImpl> handler) {
        mMessageStatus = MessageStatus.SENDING;
        mUnreadCount = mConversation.totalMembers() - 1;
        mTotalCount = mConversation.totalMembers();
        mCreatorType = CreatorType.SELF;
        // Paired with endDuration in SendTask.processResult, so the metric covers the time from
        // here to the RPC result.
        StatisticsReporter.startDuration(SendTask.STATS_MODEL, SendTask.TOTAL_METRIC);
        // A controller whose state is not 1 sends through uploadStream and skips the local save
        // below.
        if (mController != null && mController.getState() != 1) {
            MessageMediaSender.uploadStream(this, handler);
        } else {
            // Saved locally before the RPC, so the message is already cached and shown as the
            // conversation's latest while still SENDING.
            checkAndSave(cid);
            // Content types 2, 3 and 4 go through MessageMediaSender; type 1 and any other value
            // use the plain sendMessage RPC.
            switch (mMessageContent.type()) {
                case 1:
                    IMModule.getInstance().getMessageRpc().sendMessage(MessageImpl.this, handler);
                    break;
                case 2:
                case 3:
                case 4:
                    MessageMediaSender.send(MessageImpl.this, handler);
                    break;
                default:
                    IMModule.getInstance().getMessageRpc().sendMessage(MessageImpl.this, handler);
                    break;
            }
        }
    }

    /**
     * Carries the conversation id and the pre-send id across the asynchronous send so that
     * processResult can reconcile the cache; each subclass supplies onExecuteRpc.
     */
    private abstract class SendTask extends RpcTask<Void, MessageImpl> {
        public static final String STATS_MODEL = "send";
        public static final String TOTAL_METRIC = "totalTime";

        private final String cid;
        private final long oldMid;

        public SendTask(Callback<Message> handler, Executor executor, String cid, long oldMid) {
            super(handler, true, executor);
            this.cid = cid;
            this.oldMid = oldMid;
        }

        @Override
        public RpcTask<Void, MessageImpl>.RpcResult processResult(RpcTask<Void, MessageImpl>.RpcResult rpcResult) {
            StatisticsReporter.endDuration(STATS_MODEL, TOTAL_METRIC);
            TraceWrapper trace = null;
            try {
                trace = TraceLog.beginTrace("[TAG] Msg send after");
                if (rpcResult.mIsSuccess) {
                    trace.info("[API] Rpc send msg " + rpcResult.mRpcResult.messageId() + " suc, t="
                            + rpcResult.mRpcResult.createdAt());
                    mMessageStatus = Message.MessageStatus.SENT;
                    // The conversation's latest message is updated only when the cache actually
                    // found and replaced the entry stored under oldMid.
                    if (IMModule.getInstance().getMessageCache().updateSentResult(cid, oldMid, rpcResult.mRpcResult)) {
                        IMModule.getInstance().getConversationCache().updateLastMessage(cid, rpcResult.mRpcResult);
                    }
                } else {
                    trace.error("[API] Rpc send msg err " + rpcResult.mErrCode + " " + rpcResult.mErrDesc);
                    // On failure the message goes back to OFFLINE, and listeners hear of the
                    // change for every error code except 101008.
                    mMessageStatus = MessageStatus.OFFLINE;
                    if (!"101008".equals(rpcResult.mErrCode)) {
                        MessageNotifier.notifyChanged(MessageImpl.this);
                        ConversationNotifier.notifyLatestMessageChanged(mConversation);
                    }
                }
            } finally {
                TraceLog.closeTrace(trace);
            }
            return rpcResult;
        }
    }

    /**
     * Runs the doAfter hook, then stores this message and makes it the conversation's latest. An
     * IMException is only traced, so the send still goes ahead.
     */
    private void checkAndSave(String cid) {
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] Msg checkSend");
            doAfter();
            IMModule.getInstance().getMessageCache().insert(cid, this);
            IMModule.getInstance().getConversationCache().updateLastMessage(cid, this);
        } catch (IMException e) {
            trace.error("[API] save msg err");
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    /**
     * Empty hook that checkAndSave calls just before saving; subclasses can override it.
     */
    protected void doAfter() {

    }

    @Override
    public final int sendProgress() {
        return mSendProgress;
    }

    @Override
    public final long senderId()  {
        return mSenderId;
    }

    @Override
    public final Message.MessageType messageType() {
        return mMessageType;
    }

    @Override
    public final Message.CreatorType creatorType() {
        return mCreatorType;
    }

    @Override
    public final long createdAt() {
        return mCreatedAt;
    }

    @Override
    public final int unReadCount() {
        return mUnreadCount;
    }

    @Override
    public final int receiverCount() {
        return mTotalCount;
    }

    /**
     * Does nothing when logged out, when already read, when there is no server id, when the
     * current user is the sender, or when there is no conversation id. Otherwise the id is queued
     * with MessageReadTask rather than sent at once.
     */
    @Override
    public final void read() {
        if (!RequestUtils.checkLogin(null)) {
            return;
        }
        if (mIsRead || RequestUtils.isInvalidMid(mMid) ||
                getIMContext().getUid() == mSenderId) {
            return;
        }
        String cid = mConversation == null ? null : mConversation.conversationId();
        if (!TextUtils.isEmpty(cid)) {
            MessageReadTask.getInstance().addPendingRead(cid, mMid);
        }
    }

    /**
     * True only when the stored unread count is exactly zero; a fresh send in a 5-member
     * conversation holds 4, so it reports false.
     */
    @Override
    public final boolean allReceiversRead() {
        return mUnreadCount == 0;
    }

    @Override
    public final boolean iHaveRead() {
        return mIsRead;
    }

    @Override
    public int recallStatus() {
        return mRecallStatus;
    }

    @Override
    public final void delete(Callback<Void> handler) {
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] Msg del start");
            trace.info("[API] Msg del " + mMid);
            if (!RequestUtils.checkLogin(handler)) {
                return;
            }
            new RpcTask<Void, Void>(handler, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
                    // A message that never got a server id skips the RPC and reports success
                    // directly, so processResult still removes the local copy.
                    if (RequestUtils.isInvalidMid(mMid)) {
                        if (null != rpcHandler) {
                            rpcHandler.onSuccess(null);
                        }
                    } else {
                        List<Long> midList = new ArrayList<Long>(1);
                        midList.add(mMid);
                        IMModule.getInstance().getMessageRpc().removeMessages(midList, rpcHandler);
                    }
                }

                @Override
                public RpcTask<Void, Void>.RpcResult processResult(RpcTask<Void, Void>.RpcResult rpcResult) {
                    if (rpcResult.mIsSuccess) {
                        deleteMessage();
                    }
                    return rpcResult;
                }

            }.start();
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    /**
     * Removes this message from the cache. If the conversation's latest message was this one (same
     * id) or there was none, that object is marked DELETED, and the newest remaining cached
     * message becomes the conversation's latest.
     */
    private void deleteMessage() {
        String cid = mConversation == null ? null : mConversation.conversationId();
        if (IMModule.getInstance().getMessageCache().delete(cid, this)) {
            ConversationImpl conv = IMModule.getInstance().getConversationCache().getConversation(cid);
            if (conv != null) {
                MessageImpl last = (MessageImpl) conv.latestMessage();
                if (last == null || last.mMid == mMid) {
                    if (last != null) {
                        last.mMessageStatus = MessageStatus.DELETED;
                    }
                    MessageImpl newLast = IMModule.getInstance().getMessageCache().getLastMessage(cid);
                    IMModule.getInstance().getConversationCache().updateLastMessage(cid, newLast);
                }
            }
        }
    }

    @Override
    public final Message.MessageStatus status() {
        return mMessageStatus;
    }

    @Override
    public final long tag() {
        return mTag;
    }

    /**
     * A null extension map answers null for every key.
     */
    @Override
    public final String extension(String key) {
        return mExtension == null ? null : mExtension.get(key);
    }

    @Override
    public final long privateTag() {
        return mPrivateTag;
    }

    @Override
    public final void updatePrivateTag(final long tag) {
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] Msg updatePriTag start");
            trace.info("[API] Msg updatePriTag " + mMid + " tag=" + tag);
            // An unchanged tag sends no RPC.
            if (mPrivateTag == tag) {
                return;
            }
            if (!RequestUtils.checkLogin(null)) {
                return;
            }
            // No caller handler is passed, and the RPC changes the tag only for the current user's
            // id. A message without a server id skips the RPC, but processResult still updates the
            // cache.
            new RpcTask<Void, Void>(null, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
                    if (RequestUtils.isInvalidMid(mMid)) {
                        if (null != rpcHandler) {
                            rpcHandler.onSuccess(null);
                        }
                    } else {
                        List<Long> userIds = new ArrayList<Long>();
                        userIds.add(getIMContext().getUid());
                        IMModule.getInstance().getMessageRpc().updateMemberTag(mMid, tag, userIds, rpcHandler);
                    }
                }

                @Override
                public RpcTask<Void, Void>.RpcResult processResult(RpcTask<Void, Void>.RpcResult rpcResult) {
                    if (rpcResult.mIsSuccess) {
                        String cid = mConversation == null ? null : mConversation.conversationId();
                        IMModule.getInstance().getMessageCache().updatePrivateTag(cid, MessageImpl.this, tag);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    @Override
    public final String privateExtension(String key) {
        return mPrivateExtension == null ? null : mPrivateExtension.get(key);
    }

    @Override
    public final void updatePrivateExtension(String key, String value) {
    }

    @Override
    public final void updateExtension(final Map<String, String> extension) {
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] Msg updateExt start");
            trace.info("[API] updateExt start -> mid=" + mMid);
            // No RPC is sent when both maps are null or the new map equals the current one;
            // clearing an existing map with null still goes through.
            if ((mExtension == null && extension == null) || (extension != null && extension.equals(mExtension))) {
                return;
            }
            if (!RequestUtils.checkLogin(null)) {
                return;
            }
            new RpcTask<Void, Void>(null, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
                    IMModule.getInstance().getMessageRpc().updateExtension(mMid, extension, rpcHandler);
                }

                @Override
                public RpcTask<Void, Void>.RpcResult processResult(RpcTask<Void, Void>.RpcResult rpcResult) {
                    // The cache changes only after the server accepted the update.
                    if (rpcResult.mIsSuccess) {
                        String cid = mConversation == null ? null : mConversation.conversationId();
                        IMModule.getInstance().getMessageCache().updateMessageExtension(cid, MessageImpl.this, extension);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    @Override
    public final void unreadMembers(Callback<List<MessageReceiver>> handler) {
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] Msg unreadMember start");
            trace.info("[API] Msg unreadMember " + mMid);
            // Listing members needs a server id, so an offline message fails with 101002 before
            // login is even checked.
            if (RequestUtils.isInvalidMid(mMid)) {
                CallbackUtils.onException(handler, "101002", "PARAMETER_ERR message is offline");
                return;
            }
            if (!RequestUtils.checkLogin(handler)) {
                return;
            }
            new RpcTask<Void, List<MessageReceiver>>(handler, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<List<MessageReceiver>> rpcHandler) {
                    IMModule.getInstance().getMessageRpc().listUnreadMembers(mMid, rpcHandler);
                }

                @Override
                public RpcTask<Void, List<MessageReceiver>>.RpcResult processResult(RpcTask<Void, List<MessageReceiver>>.RpcResult rpcResult) {
                    // The unread count is the size of the returned list, so 3 listed members give
                    // 3. The field changes only if the cache accepted the new value.
                    if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        int count = rpcResult.mRpcResult.size();
                        if (mUnreadCount != count) {
                            String cid = mConversation == null ? null : mConversation.conversationId();
                            if (IMModule.getInstance().getMessageCache().updateCounts(cid, MessageImpl.this, count, mTotalCount)) {
                                mUnreadCount = count;
                            }
                        }
                    }
                    return rpcResult;
                }

            }.start();
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    @Override
    public final MessageContent messageContent() {
        return mMessageContent;
    }

    @Override
    public final AudioStreamController getAudioStreamController() {
        return mController;
    }

    /**
     * True when the current user's uid is a key of the mention map; a null map means nobody was
     * mentioned.
     */
    @Override
    public final boolean isAt() {
        return mAtOpenIds != null
                && mAtOpenIds.containsKey(getIMContext().getUid());
    }

    @Override
    public final Map<Long, String> atOpenIds() {
        return mAtOpenIds;
    }

    /**
     * Writes only the local cache, as an RpcTask job on the IM executor; nothing is sent to the
     * server.
     */
    @Override
    public final void updateLocalExtras(final Map<String, String> extras) {
        if (!RequestUtils.checkLogin(null)) {
            return;
        }
        new RpcTask<Void, Void>(null, false, getIMContext().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
                String cid = mConversation == null ? null : mConversation.conversationId();
                IMModule.getInstance().getMessageCache().updateMessageLocalExtras(cid, MessageImpl.this, extras);
            }
        }.start();
    }

    @Override
    public final Map<String, String> localExtras() {
        return mLocalExtras;
    }

    @Override
    public final void messageReceivers(Callback<List<MessageReceiver>> handler) {
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] Msg receiver start");
            trace.info("[API] Msg receiver " + mMid);
            if (RequestUtils.isInvalidMid(mMid)) {
                CallbackUtils.onException(handler, "101002", "PARAMETER_ERR message is offline");
                return;
            }
            if (!RequestUtils.checkLogin(handler)) {
                return;
            }
            new RpcTask<Void, List<MessageReceiver>>(handler, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<List<MessageReceiver>> rpcHandler) {
                    IMModule.getInstance().getMessageRpc().listReceivers(null, mMid, rpcHandler);
                }

                @Override
                public RpcTask<Void, List<MessageReceiver>>.RpcResult processResult(RpcTask<Void, List<MessageReceiver>>.RpcResult rpcResult) {
                    if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        TraceLog.logInfo("[TAG] Msg receiver after", "[API] msg receivers " + rpcResult.mRpcResult.size());
                        // Counting and the cache write run as a separate executor job. Null
                        // entries are skipped and any status other than READ counts as unread, so
                        // 5 receivers with 2 READ give 3.
                        getIMContext().getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                // count the receivers that have not read the message yet
                                int count = 0;
                                for (MessageReceiver mr : rpcResult.mRpcResult) {
                                    if (mr != null && mr.readStatus() != Message.ReadStatus.READ) {
                                        count++;
                                    }
                                }
                                if (mUnreadCount != count) {
                                    String cid = mConversation == null ? null : mConversation.conversationId();
                                    if (IMModule.getInstance().getMessageCache().updateCounts(cid, MessageImpl.this, count, mTotalCount)) {
                                        mUnreadCount = count;
                                    }
                                }
                            }
                        });

                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    /**
     * Returns 0 for the same message without any lookup, and rejects a message from another
     * conversation. Otherwise it asks the cache for the offset and treats a result of 0 as not
     * found.
     */
    @Override
    public final void compareOffset(final Message message, final Message.CreatorType type,
                                    Callback<Integer> handler) {
        if (equals(message)) {
            CallbackUtils.onSuccess(handler, 0);
            return;
        }
        if (mConversation == null || !mConversation.equals(message.conversation())) {
            CallbackUtils.onException(handler, "101002", "PARAMETER_ERR message not in same conversation");
            return;
        }
        if (!RequestUtils.checkLogin(handler)) {
            return;
        }
        new RpcTask<Void, Integer>(handler, false, getIMContext().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<Integer> handler) {
                int offset = IMModule.getInstance().getMessageCache().countMessages(mConversation.conversationId(),
                        MessageImpl.this, message, type);
                if (offset == 0) {
                    handler.onException("101002", "PARAMETER_ERR message not exist");
                } else {
                    handler.onSuccess(offset);
                }
            }
        }.start();
    }

    /**
     * Offset 0 returns this message at once; any other offset is resolved by the message cache,
     * and whatever it returns is passed to onSuccess.
     */
    @Override
    public final void getOffsetMessage(final int offset, final Message.CreatorType type,
                                       final boolean isContinued, Callback<Message> handler) {
        if (offset == 0) {
            CallbackUtils.onSuccess(handler, this);
            return;
        }
        if (mConversation == null) {
            CallbackUtils.onException(handler, "101002", "PARAMETER_ERR conversation is null");
            return;
        }
        if (!RequestUtils.checkLogin(handler)) {
            return;
        }
        new RpcTask<Void, Message>(handler, false, getIMContext().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<Message> handler) {
                Message msg = IMModule.getInstance().getMessageCache().findMessage(
                        mConversation.conversationId(), MessageImpl.this, offset, type, isContinued);
                handler.onSuccess(msg);
            }

        }.start();
    }

    /**
     * Two messages are equal only if this one has a conversation equal to the other's, and they
     * either share the server id or share the sender and a non-empty local id.
     */
    @Override
    public final boolean equals(Object other) {
        if (other == null || !(other instanceof MessageImpl)) {
            return false;
        }
        if (other == this) {
            return true;
        }
        MessageImpl m = (MessageImpl) other;
        return mConversation != null
                && mConversation.equals(m.mConversation)
                && (
                (m.mMid == mMid) || (m.mSenderId == mSenderId && !TextUtils.isEmpty(mLocalId) && mLocalId.equals(m.mLocalId))
        );
    }

    @Override
    public final int compareTo(Message msg) {
        // Orders by creation time only: 100 against 250 gives -1, equal times give 0, and a null
        // argument always gives 1.
        int result = 0;
        if (msg != null) {
            long diff = mCreatedAt - msg.createdAt();
            if (diff < 0) {
                result = -1;
            } else if (diff <= 0) {
                result = 0;
            } else {
                result = 1;
            }
        } else {
            result = 1;
        }
        return result;
    }


    @Override
    public void recallMessage(final Callback<Void> callback) {
        // An already recalled (status 1), unsent or received message is refused locally with code
        // 400, before the login check or any RPC.
        if (mRecallStatus == 1) {
            CallbackUtils.onException(callback, "400", "400 message has been recalled already");
            return;
        }

        if (mMessageStatus != MessageStatus.SENT) {
            CallbackUtils.onException(callback, "400", "400 message has not been sent");
            return;
        }

        if (mSenderId != getIMContext().getUid()) {
            CallbackUtils.onException(callback, "400", "400 received message can not be recalled");
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] recall message start msgId:" + mMid);
            if (!RequestUtils.checkLogin(callback)) {
                return;
            }

            new RpcTask<Void, Void>(callback, true, getIMContext().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
                    IMModule.getInstance().getMessageRpc().recallMessage(mMid, rpcHandler);
                }

                @Override
                public RpcTask<Void, Void>.RpcResult processResult(RpcTask<Void, Void>.RpcResult rpcResult) {
                    // After a successful RPC, the recall status 1 is written to the cache through
                    // updateLocalRecallStatus.
                    if (rpcResult.mIsSuccess) {
                        updateLocalRecallStatus(1);
                    }
                    return rpcResult;
                }
            }.start();

        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    /**
     * Only the message cache is updated, as a job on the IM executor, and only when logged in; no
     * RPC is made.
     */
    @Override
    public void updateLocalRecallStatus(final int recallStatus) {
        if (!RequestUtils.checkLogin(null)) {
            return;
        }
        new RpcTask<Void, Void>(null, false, getIMContext().getExecutor()) {
            @Override
            public void onExecuteRpc(Void param, Callback<Void> rpcHandler) {
                String cid = mConversation == null ? null : mConversation.conversationId();
                IMModule.getInstance().getMessageCache().updateRecallStatus(cid, MessageImpl.this, Integer.valueOf(recallStatus));
            }
        }.start();
    }

    /**
     * Allowed only for the current user's SENT, not-yet-recalled message within RECALL_LIMIT_TIME
     * of mSentLocalTime. A message sent at 1,000,000 ms stays recallable while the clock reads
     * below 1,180,000.
     */
    @Override
    public boolean canRecall() {
        return mSenderId == getIMContext().getUid()
                && mMessageStatus == MessageStatus.SENT
                && (mSentLocalTime + RECALL_LIMIT_TIME) > System.currentTimeMillis()
                && mRecallStatus == 0;
    }


    /**
     * Factory to use instead of the protected constructor; it returns the proxy's instance when
     * mProxy is set.
     */
    public static MessageImpl newInstance() {
        return mProxy == null ? new MessageImpl() : mProxy.newInstance();
    }
}
