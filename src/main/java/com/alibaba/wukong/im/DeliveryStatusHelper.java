/*
 * Applies a pushed read/delivery count update to a cached message and acknowledges the push. The
 * message is looked up on the calling thread, and the update itself runs in an RpcTask on the
 * shared IM executor. When the message is cached but has no conversation attached, the task
 * fetches that conversation. It then merges it into the conversation cache, attaches it to the
 * message and notifies listeners. ReconnectHandler also calls this with a null ack for each entry
 * of a reconnect read list.
 */
package com.alibaba.wukong.im;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.im.models.DeliveryMessageStatusModel;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.utils.Utils;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

/**
 * Status receive handling
 */
public class DeliveryStatusHelper {

    /**
     * A null model returns at once; no task is started and the ack is not called.
     */
    public static void handleDeliveryStatusUpdate(final ReceiverMessageHandler.AckCallback ack, final DeliveryMessageStatusModel model) {
        if (model == null) {
            return;
        }
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] MsgSendStatus start");

            // The lookup by conversation id and server message id happens before the task starts,
            // so the task sees the cache state as of this call.
            final MessageImpl message = IMModule.getInstance()
                    .getMessageCache().getMessage(model.conversationId, model.messageId);
            // A missing status block counts as zero unread and zero total.
            final int unReadCount = model.status == null ? 0 : Utils.intValue(model.status.unReadCount);
            final int totalCount = model.status == null ? 0 : Utils.intValue(model.status.totalCount);

            trace.info("[Push] Recv msg send status " + model.messageId + " uuid=" + model.uuid
                    + " cid=" + model.conversationId + " unread=" + unReadCount);

            // Starts an RPC-style task on the IM executor; onExecuteRpc applies the counts, and
            // processResult handles the conversation fetch if one was issued.
            new RpcTask<Void, ConversationImpl>(null, true,
                    ImContext.getInstance().getExecutor()) {

                @Override
                public void onExecuteRpc(Void nothing,
                        Callback<ConversationImpl> handler) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceLog.beginTrace("[TAG] MsgSendStatus exe");

                        // When the server id is not cached, a non-empty uuid lets the message be
                        // found by its local id for the current user, e.g. a message this client
                        // just sent.
                        if (message == null) {
                            if(!TextUtils.isEmpty(model.uuid)){
                                MessageImpl existedMessage = IMModule.getInstance()
                                        .getMessageCache().getMessageByLocalId(model.conversationId,ImContext.getInstance().getUid(),model.uuid);
                                if(existedMessage != null){
                                    trace.info("[Push] msg null, local exist");
                                    // A message found by local id gets its counts updated and the
                                    // push acked as success, with no unread comparison.
                                    IMModule.getInstance().getMessageCache().updateSentCounts(model.conversationId, existedMessage,unReadCount,totalCount);
                                    AckUtils.ackSuccess(ack);
                                    return;
                                }
                            }
                            trace.error("[Push] msg not exist");
                            // Neither lookup found the message, so the push is acked as failed
                            // with reason "msg null".
                            AckUtils.ackFailed(ack, "msg null");
                        } else {
                            // Counts are written only when the pushed unread count is lower than
                            // the cached one. For example, cached 5 and pushed 3 updates to 3,
                            // while pushed 5 or 6 leaves the message unchanged. The push is still
                            // acked as success in every case.
                            if (message.unReadCount() > unReadCount) {
                                boolean ret = IMModule.getInstance()
                                        .getMessageCache()
                                        .updateCounts(
                                                model.conversationId, message,
                                                unReadCount,totalCount);
                                trace.info("[Push] msg exist, update " + ret);
                                if (message.conversation() == null) {
                                    // Passing the task's handler routes the fetched conversation
                                    // into processResult below.
                                    IMModule.getInstance().getConversationRpc().getConversation(model.conversationId, handler);
                                }
                            }
                            // Success is acked right after the fetch is issued, without waiting
                            // for the conversation to arrive.
                            AckUtils.ackSuccess(ack);
                        }
                    } finally {
                        TraceLog.closeTrace(trace);
                    }
                }

                @Override
                public RpcTask<Void, ConversationImpl>.RpcResult processResult(RpcTask<Void, ConversationImpl>.RpcResult rpcResult) {
                    // Only a successful, non-null fetch is merged and attached; otherwise the
                    // result is returned unchanged.
                    if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        int mergeResult = IMModule.getInstance().getConversationCache()
                                .mergeConversation(rpcResult.mRpcResult);
                        // When the merge returns 2 the fetched object itself is attached to the
                        // message. Any other result attaches the cached conversation for that id
                        // instead.
                        if (mergeResult == 2) {
                            MessageConverter.setConversation(message, rpcResult.mRpcResult);
                        } else {
                            MessageConverter.setConversation(message, IMModule.getInstance().getConversationCache()
                                    .getConversation(model.conversationId));
                        }
                        // Listeners are notified only after the message has its conversation
                        // attached.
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
