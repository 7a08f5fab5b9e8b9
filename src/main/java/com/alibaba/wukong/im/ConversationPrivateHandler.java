/*
 * Applies per-user conversation settings from a push (top order, hidden state and notification
 * switch) to the cached conversation, inside an RpcTask on the shared executor. An uncached
 * conversation is fetched instead and merged in processResult on success. The push is acknowledged
 * at the end of onExecuteRpc in both cases.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.im.models.ConversationPrivateModel;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.utils.Utils;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

public class ConversationPrivateHandler {

    public static void handleConversationPrivate(final ReceiverMessageHandler.AckCallback ack,
                                                 final ConversationPrivateModel model) {
        if (model == null) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] ConvPri start");
            trace.info("[Push] Recv conv pri cid=" + model.conversationId);

            new RpcTask<Void, ConversationImpl>(null, true, ImContext.getInstance().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<ConversationImpl> rpcHandler) {
                    final String cid = model.conversationId;
                    ConversationImpl conversation = IMModule.getInstance().getConversationCache().getConversation(cid);
                    // Unlike conversation notifications, a missing conversation is always fetched,
                    // and the pushed settings are not applied to it here.
                    if (conversation == null) {
                        IMModule.getInstance().getConversationRpc().getConversation(cid, rpcHandler);
                    } else {
                        long sort = Utils.longValue(model.sort);
                        // Only notificationOff == 1 disables notifications: 1 gives enabled=false,
                        // while 0 or 2 give enabled=true.
                        boolean enabled = Utils.intValue(model.notificationOff) != 1;
                        // Each setting is written only when it differs from the cached value.
                        if (sort != conversation.getTop()) {
                            IMModule.getInstance().getConversationCache().updateTop(cid, sort);
                        }
                        // Hiding needs an explicit true and a NORMAL conversation, and messages
                        // are cleared only when hideConversations returns true.
                        if (model.hide != null
                                && model.hide.booleanValue()
                                && conversation.status() == Conversation.ConversationStatus.NORMAL
                                && IMModule.getInstance().getConversationCache().hideConversations(cid)) {
                            IMModule.getInstance().getMessageCache().removeConversation(cid);
                        }
                        // The null check keeps a push without notificationOff from changing the
                        // setting, since enabled is computed even for an absent field.
                        if (model.notificationOff != null  && enabled != conversation.isNotificationEnabled()) {
                            IMModule.getInstance().getConversationCache().updateNotification(cid, enabled);
                        }
                    }
                    AckUtils.ackSuccess(ack);
                }

                @Override
                public RpcTask<Void, ConversationImpl>.RpcResult processResult(RpcTask<Void, ConversationImpl>.RpcResult rpcResult) {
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
