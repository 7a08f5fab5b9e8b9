/*
 * Applies a conversation notification to the local cache inside an RpcTask on the shared executor.
 * A notification for an uncached conversation fetches it from the server, unless it reports a
 * kick, quit or disband; processResult then merges the fetched copy into the cache. For a cached
 * conversation, disband, kick, quit and plain change are applied in that order of precedence. The
 * push is acknowledged when onExecuteRpc finishes.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.im.models.ConversationNotificationModel;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.utils.Utils;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

public class ConversationNotificationHandler {

    public static void handleConversationNotify(final ReceiverMessageHandler.AckCallback ack,
                                                final ConversationNotificationModel model) {
        if (model == null) {
            return;
        }
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] ConvInfo start");
            trace.info("[Push] Recv conv info cid=" + model.conversationId);
            // The task has no caller callback, so its outcome is seen only by processResult.
            new RpcTask<Void, ConversationImpl>(null, true, ImContext.getInstance().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<ConversationImpl> rpcHandler) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceLog.beginTrace("[TAG] ConvInfo exe");
                        final String cid = model.conversationId;
                        // The flags are boxed model fields, read through Utils.booleanValue rather
                        // than by direct unboxing.
                        boolean isKicked = Utils.booleanValue(model.isKicked);
                        boolean isQuit = Utils.booleanValue(model.isQuit);
                        boolean isDisband = Utils.booleanValue(model.isDisband);
                        ConversationImpl conversation = IMModule.getInstance().getConversationCache().getConversation(cid);
                        if (conversation == null) {
                            trace.error("[Push] Conv null");
                            // A removal notice for a conversation that is not cached has nothing
                            // local to update, so only the ack below is sent.
                            if (!isKicked && !isQuit && !isDisband) {
                                IMModule.getInstance().getConversationRpc().getConversation(cid, rpcHandler);
                            }
                        } else {
                            // Only the first matching flag applies: a notice with both isKicked
                            // and isQuit set is treated as a kick, so the conversation is kept
                            // with KICKOUT status and its messages stay.
                            if (isDisband) {
                                trace.info("[Push] disband");
                                // Messages are cleared only when updateStatus returns true; a
                                // false result leaves them cached.
                                if (IMModule.getInstance().getConversationCache().updateStatus(model.conversationId, Conversation.ConversationStatus.DISBAND)) {
                                    IMModule.getInstance().getMessageCache().removeConversation(model.conversationId);
                                }
                            } else if (isKicked) {
                                trace.info("[Push] kick out");
                                IMModule.getInstance().getConversationCache().updateStatus(model.conversationId, Conversation.ConversationStatus.KICKOUT);
                            } else if (isQuit) {
                                trace.info("[Push] is quit");
                                // Quitting removes the conversation entirely, and its messages are
                                // cleared only if deleteConversation returns true.
                                if (IMModule.getInstance().getConversationCache().deleteConversation(model.conversationId)) {
                                    IMModule.getInstance().getMessageCache().removeConversation(model.conversationId);
                                }
                            } else {
                                trace.info("[Push] Conv change");
                                Conversation.ConversationStatus oldStatus = conversation.status();
                                // A conversation left in KICKOUT or DISBAND by an earlier notice
                                // becomes NORMAL again on a plain change notice.
                                if (oldStatus != Conversation.ConversationStatus.NORMAL){
                                    IMModule.getInstance().getConversationCache().updateStatus(model.conversationId, Conversation.ConversationStatus.NORMAL);
                                }
                                // Every field is written from the model on each change notice,
                                // whether or not it differs; boxed numbers go through
                                // Utils.intValue and Utils.longValue.
                                IMModule.getInstance().getConversationCache().updateTitle(cid, model.title);
                                IMModule.getInstance().getConversationCache().updateIcon(cid, model.icon);
                                IMModule.getInstance().getConversationCache().updateMemberCount(cid, Utils.intValue(model.memberCount));
                                IMModule.getInstance().getConversationCache().updateTag(cid, Utils.longValue(model.tag));
                                IMModule.getInstance().getConversationCache().updateExtension(cid, model.extension);
                                IMModule.getInstance().getConversationCache().updateAuthority(cid, Utils.intValue(model.authority));
                                IMModule.getInstance().getConversationCache().updateMemberLimit(cid, Utils.intValue(model.memberLimit));
                                IMModule.getInstance().getConversationCache().updateCategory(cid, Utils.intValue(model.superGroup));
                            }
                        }
                    } finally {
                        TraceLog.closeTrace(trace);
                    }
                    // The ack is sent after the inner trace is closed and on every branch, but an
                    // exception thrown by a cache or fetch call above would skip it.
                    AckUtils.ackSuccess(ack);
                }

                @Override
                public RpcTask<Void, ConversationImpl>.RpcResult processResult(RpcTask<Void, ConversationImpl>.RpcResult rpcResult) {
                    // Only a successful result is merged into the cache; a failed fetch leaves the
                    // conversation uncached.
                    if (rpcResult.mIsSuccess) {
                        IMModule.getInstance().getConversationCache().mergeConversation(rpcResult.mRpcResult);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceLog.closeTrace(trace);
        }
    }
}
