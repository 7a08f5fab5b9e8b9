/*
 * Stores pushed chat messages and keeps their conversation in step. On the calling thread the base
 * model is wrapped into a full MessageModel marked unread and converted to a MessageImpl. An
 * RpcTask on the shared executor then refreshes the sender's user data and saves the message. It
 * either updates the cached conversation's latest message or fetches the conversation when none is
 * attached. After a successful fetch, processResult merges the conversation, attaches it to the
 * message, resets the unread count for the user's own messages and notifies message listeners.
 */
package com.alibaba.wukong.im;

import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.im.models.BaseMessageModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.OpenIdExModel;
import com.alibaba.wukong.idl.im.models.ReceiverMessageStatusModel;
import com.alibaba.wukong.idl.im.models.SenderMessageStatusModel;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.utils.Utils;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

public class MessagePushHandler extends ReceiverMessageHandler {

    public MessagePushHandler() {
        super("msg", BaseMessageModel.class);
    }

    public void onMessagePush(final BaseMessageModel model, final AckCallback ack) {
        Log.v("MessageHandler", "receive BaseMessageModel");
        if (model == null) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] MsgPush start");
            trace.infoLinked("[Push] Recv msg " + model.messageId + " cid=" + model.conversationId, ack != null ? ack.getMid() : "");
            // The push carries only the base message, so the receiver and sender status parts are
            // built locally.
            MessageModel messageModel = new MessageModel();
            messageModel.baseMessage = model;
            messageModel.receiverMessageStatus = new ReceiverMessageStatusModel();
            messageModel.receiverMessageStatus.readStatus = Message.ReadStatus.UNREAD.typeValue();
            ConversationImpl conversation = IMModule.getInstance().getConversationCache().getConversation(model.conversationId);
            // Sender counts use the cached member total: with 5 members, unreadCount is 4 and
            // totalCount is 5; with no cached conversation, senderMessageStatus is left unset.
            if (conversation != null) {
                messageModel.senderMessageStatus = new SenderMessageStatusModel();
                messageModel.senderMessageStatus.unReadCount = conversation.totalMembers() - 1;
                messageModel.senderMessageStatus.totalCount = conversation.totalMembers();
            }
            // Conversion happens before the task starts and uses the conversation as cached at
            // this moment, which may be null.
            final MessageImpl message = MessageConverter.fromMessageModel(messageModel, ImContext.getInstance().getUid(), conversation);
            final OpenIdExModel openIdModel = model.openIdEx;
            new RpcTask<Void, ConversationImpl>(null, true, ImContext.getInstance().getExecutor()) {
                @Override
                public void onExecuteRpc(Void param, Callback<ConversationImpl> rpcHandler) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceLog.beginTrace("[TAG] MsgPush exe");
                        // The user refresh runs before saving, and only when the push includes
                        // openIdEx.
                        if (openIdModel != null) {
                            UserConverter.refreshUser(Utils.longValue(openIdModel.openId), Utils.longValue(openIdModel.tag));
                        }
                        try {
                            boolean ret = IMModule.getInstance().getMessageCache().insert(model.conversationId, message);
                            // A false save only logs, and the push is still acked as a success
                            // below.
                            if (ret) {
                                trace.info("[Push] Save msg suc");
                                // The message has no conversation when none was cached at
                                // conversion time; the fetch result is handled in processResult.
                                if (message.conversation() == null) {
                                    trace.error("[Push] Conv null");
                                    IMModule.getInstance().getConversationRpc().getConversation(model.conversationId, rpcHandler);
                                } else {
                                    IMModule.getInstance().getConversationCache().updateLastMessage(model.conversationId, message);
                                    countUnread(model.conversationId, message);
                                }
                            } else {
                                trace.error("[Push] Save msg err");
                            }
                        } catch (IMException e) {
                            trace.error("[Push] Save msg err");
                            AckUtils.ackFailed(ack, "save msg err");
                            return;
                        }
                    } finally {
                        TraceLog.closeTrace(trace);
                    }

                    AckUtils.ackSuccess(ack);
                }

                @Override
                public RpcTask<Void, ConversationImpl>.RpcResult processResult(RpcTask<Void, ConversationImpl>.RpcResult rpcResult) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceLog.beginTrace("[TAG] MsgPush after");
                        // Only a successful, non-null fetch result is merged and notified;
                        // otherwise the saved message gets no conversation here and no listener is
                        // told.
                        if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                            int mergeRet = IMModule.getInstance().getConversationCache().mergeConversation(rpcResult.mRpcResult);
                            trace.info("[Push] Rpc get conv suc");
                            // When mergeConversation returns 2 the fetched object is attached; any
                            // other result attaches the object now held in the cache for this id.
                            if (mergeRet == 2) {
                                MessageConverter.setConversation(message, rpcResult.mRpcResult);
                            } else {
                                MessageConverter.setConversation(message, IMModule.getInstance().getConversationCache().getConversation(model.conversationId));
                            }
                            // For a message sent by the current user, the unread count is reset
                            // from the fetched conversation: totalMembers - 1 unread out of
                            // totalMembers, for example 3 of 4.
                            if (message.senderId() == ImContext.getInstance().getUid()) {
                                trace.info("[Push] Self reset unread count");
                                IMModule.getInstance().getMessageCache().updateCounts(rpcResult.mRpcResult.conversationId(), message, rpcResult.mRpcResult.totalMembers() - 1, rpcResult.mRpcResult.totalMembers());
                            }
                            // Listeners are notified only after the conversation is attached, so
                            // they see the message with its conversation set.
                            MessageNotifier.notifyAdded(message);
                        }
                    } finally {
                        TraceLog.closeTrace(trace);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    /** A message from another member is unread here, and may @ me. */
    static void countUnread(String cid, MessageImpl message) {
        if (message.senderId() != ImContext.getInstance().getUid()) {
            IMModule.getInstance().getConversationCache().addUnreadCount(cid, 1);
            if (message.isAt()) {
                IMModule.getInstance().getConversationCache().updateAtStatus(cid, true);
            }
        }
    }

    @Override
    public void onReceived(Object model, AckCallback ack) {
        onMessagePush((BaseMessageModel) model, ack);
    }
}
