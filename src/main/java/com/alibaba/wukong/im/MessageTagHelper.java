/*
 * Stores a pushed per-member tag and extension on a cached message and acks the push. The message
 * is looked up on the calling thread, and the writes run in an RpcTask on the IM executor. A
 * message without an attached conversation triggers a conversation fetch. The fetched conversation
 * is merged into the cache, attached to the message, and a change notification is sent.
 * ReconnectHandler also calls this with a null ack for each tag entry delivered on reconnect.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.im.models.MessageTagNoticeModel;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.utils.Utils;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

public class MessageTagHelper {
    public static void handleMessagePriority(final ReceiverMessageHandler.AckCallback ack, final MessageTagNoticeModel model) {
        // A null model returns with no task started and no ack.
        if (model == null) {
            return;
        }
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] MsgPri start");
            trace.info("[Push] Recv msg pri " + model.messageId + " cid=" + model.conversationId);

            // The lookup runs before the task is queued, so the task works on the message found at
            // this moment.
            final MessageImpl message = IMModule.getInstance()
                    .getMessageCache().getMessage(model.conversationId, model.messageId);

            new RpcTask<Void, ConversationImpl>(null, true,
                    ImContext.getInstance().getExecutor()) {

                @Override
                public void onExecuteRpc(Void nothing,
                                         Callback<ConversationImpl> handler) {
                    // An uncached message gets a failed ack and no writes.
                    if (message == null) {
                        AckUtils.ackFailed(ack, "msg null");
                    } else {
                        // The tag is converted to a long before it is stored, then the member
                        // extension is written from the same notice.
                        IMModule.getInstance().getMessageCache().updatePrivateTag(model.conversationId, message, Utils.longValue(model.memberTag));
                        IMModule.getInstance().getMessageCache().updatePrivateExtension(model.conversationId, message, model.memberExtension);
                        if (message.conversation() == null) {
                            // The handler routes the fetched conversation to processResult below.
                            IMModule.getInstance().getConversationRpc()
                                    .getConversation(model.conversationId,
                                            handler);
                        }
                        // The push is acked once the writes are made and any fetch is issued; it
                        // does not wait for the fetch.
                        AckUtils.ackSuccess(ack);
                    }
                }

                @Override
                public RpcTask<Void, ConversationImpl>.RpcResult processResult(RpcTask<Void, ConversationImpl>.RpcResult rpcResult) {
                    if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        int s = IMModule.getInstance().getConversationCache()
                                .mergeConversation(rpcResult.mRpcResult);
                        // A merge result of 2 attaches the fetched object; any other result
                        // attaches the cached conversation for that id.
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
