/*
 * Applies a pushed message notice to a cached message: it stores the notice's extension and a
 * changed recall status, then acks. The message is looked up on the calling thread, and the
 * changes are made in an RpcTask on the IM executor. If the message has no conversation attached,
 * that conversation is fetched, merged into the cache, attached to the message, and listeners are
 * notified. ReconnectHandler also calls this with a null ack for each recall notice delivered on
 * reconnect.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.im.models.MessageNoticeModel;
import com.alibaba.wukong.im.context.IMModule;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

public class MessageNoticeHelper {

    public static void handleMessageNotice(final ReceiverMessageHandler.AckCallback ack, final MessageNoticeModel model) {
        // A null model returns without starting the task or calling the ack.
        if (model == null) {
            return;
        }
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] MsgInfoPush start");
            trace.info("[Push] Recv msgInfo " + model.messageId + " cid=" + model.conversationId);
            // The lookup happens before the task starts, so a message cached later is not seen by
            // this push.
            final MessageImpl message = IMModule.getInstance()
                    .getMessageCache().getMessage(model.conversationId, model.messageId);
            new RpcTask<Void, ConversationImpl>(null, true,
                    ImContext.getInstance().getExecutor()) {

                @Override
                public void onExecuteRpc(Void nothing,
                        Callback<ConversationImpl> handler) {
                    if (message == null) {
                        // An uncached message is acked as failed; nothing is written and no
                        // conversation is fetched.
                        AckUtils.ackFailed(ack, "msg null");
                    } else {
                        // The extension is written on every notice, even when the recall status is
                        // unchanged.
                        IMModule.getInstance().getMessageCache().updateMessageExtension(model.conversationId, message, model.extension);

                        // update recall status when it changed
                        if (model.recallStatus != null && message.recallStatus() != model.recallStatus) {
                            IMModule.getInstance().getMessageCache().updateRecallStatus(model.conversationId, message, model.recallStatus);
                        }

                        // The handler passed here carries the fetched conversation into
                        // processResult.
                        if (message.conversation() == null) {
                            IMModule.getInstance().getConversationRpc()
                                    .getConversation(model.conversationId,
                                            handler);
                        }
                        // Success is acked as soon as the fetch is issued, not after the
                        // conversation is merged.
                        AckUtils.ackSuccess(ack);
                    }
                }

                @Override
                public RpcTask<Void, ConversationImpl>.RpcResult processResult(RpcTask<Void, ConversationImpl>.RpcResult rpcResult) {
                    // A failed or empty fetch leaves the message untouched and returns the result
                    // as is.
                    if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        int s = IMModule.getInstance().getConversationCache()
                                .mergeConversation(rpcResult.mRpcResult);
                        // A merge result of 2 attaches the fetched conversation; any other value
                        // attaches the cache's copy for the same conversation id.
                        if (s == 2) {
                            MessageConverter.setConversation(message, rpcResult.mRpcResult);
                        } else {
                            MessageConverter.setConversation(message, IMModule.getInstance().getConversationCache()
                                    .getConversation(model.conversationId));
                        }
                        MessageNotifier.notifyChanged(message);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

}
