/*
 * Replays everything a client missed while disconnected, as delivered in one "reconn" push. Inside
 * an RpcTask on the IM executor, the handler first converts the pushed messages. It bulk-inserts
 * the messages of cached conversations, notifies listeners, counts unread and updates last
 * messages, then acks the push. Messages of uncached conversations are inserted and kept in
 * pendingMessages. Their conversations are fetched, and processResult attaches and announces those
 * messages once the conversations are merged. The read, conversation, tag, private-conversation
 * and notice lists in the same push are then handed one by one to the helpers used for single
 * pushes, each with a null ack.
 */
package com.alibaba.wukong.im;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.im.models.ConversationNotificationModel;
import com.alibaba.wukong.idl.im.models.ConversationPrivateModel;
import com.alibaba.wukong.idl.im.models.DeliveryMessageStatusModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.MessageNoticeModel;
import com.alibaba.wukong.idl.im.models.MessageTagNoticeModel;
import com.alibaba.wukong.idl.im.models.OpenIdExModel;
import com.alibaba.wukong.idl.im.models.ReconnectMessageModel;
import com.alibaba.wukong.im.context.IMModule;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReconnectHandler extends ReceiverMessageHandler {
    @Override
    public void onReceived(Object payload, AckCallback ackCallback) {
        // The cast relies on the payload class given to the super constructor.
        handleReconnect((ReconnectMessageModel) payload, ackCallback);
    }

    public ReconnectHandler() {
        super("reconn", ReconnectMessageModel.class);
    }
    public void handleReconnect(final ReconnectMessageModel reconnectModel, final ReceiverMessageHandler.AckCallback ack) {
        Log.v("ReconnectHandler","receive ReconnectMessageModel");
        // A null model returns without acknowledging the push.
        if (reconnectModel == null) {
            return;
        }
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] Reconnect start");

            // All handling happens on the IM executor; the calling thread only starts the task.
            new RpcTask<Void, List<ConversationImpl>>(null, true,
                    ImContext.getInstance().getExecutor()) {
                // Filled in onExecuteRpc and read in processResult, carrying the messages whose
                // conversation had to be fetched, keyed by conversation id.
                final Map<String, List<MessageImpl>> pendingMessages = new HashMap<String, List<MessageImpl>>();

                @Override
                public void onExecuteRpc(Void nothing,
                        Callback<List<ConversationImpl>> rpcHandler) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceLog.beginTrace("[TAG] Reconnect exe");

                        trace.infoLinked("[Push] Recv recon", ack != null ? ack.getMid() : "");

                        String cid;
                        ConversationImpl conversation;
                        MessageImpl message;
                        List<MessageImpl> msgList;
                        if (reconnectModel.messageList != null &&
                                !reconnectModel.messageList.isEmpty()) {
                            Map<String, List<MessageImpl>> messageListMap = new HashMap<String,List<MessageImpl>>();
                            Map<String, MessageImpl> lastMessages = new HashMap<String,MessageImpl>();
                            Map<Long, OpenIdExModel> openIdExMap = new HashMap<Long, OpenIdExModel>();
                            // group by whether the conversation exists locally
                            trace.info("[Push] Recv msgs sz=" +
                                    reconnectModel.messageList.size());
                            // Messages are converted with the current user id and whatever
                            // conversation is cached, which may be null. A message that converts
                            // to null is dropped and its open id data is not collected either.
                            for (MessageModel model : reconnectModel.messageList) {
                                cid = model.baseMessage.conversationId;
                                conversation = IMModule.getInstance()
                                        .getConversationCache()
                                        .getConversation(cid);
                                message = MessageConverter.fromMessageModel(model,
                                        ImContext.getInstance().getUid(), conversation);
                                if (message != null) {
                                    if (conversation == null) {
                                        msgList = pendingMessages.get(cid);
                                        if (msgList == null) {
                                            msgList = new ArrayList<MessageImpl>();
                                            pendingMessages.put(cid, msgList);
                                        }
                                        msgList.add(message);
                                    } else {
                                        List<MessageImpl> messages = messageListMap.get(cid);
                                        if (messages == null) {
                                            messages = new ArrayList<MessageImpl>();
                                            messageListMap.put(cid, messages);
                                        }
                                        messages.add(message);
                                        MessageImpl lastMessage = lastMessages.get(cid);
                                        // Keeps the newest message per cached conversation; for
                                        // messages created at 100, 120 and 110 the one at 120 is
                                        // kept. A tie keeps the one seen first.
                                        if (lastMessage == null || message.createdAt() > lastMessage.createdAt()) {
                                            lastMessages.put(cid,message);
                                        }
                                    }
                                    OpenIdExModel openIdModel = model.baseMessage.openIdEx;
                                    if(openIdModel!=null){
                                        // Entries are keyed by open id, so a later message with
                                        // the same open id replaces the earlier entry.
                                        openIdExMap.put(openIdModel.openId,openIdModel);
                                    }
                                }
                            }

                            for(Map.Entry<String, List<MessageImpl>> entry : messageListMap.entrySet()){
                                cid = entry.getKey();
                                List<MessageImpl> msgs = entry.getValue();
                                // Entries with a null or empty conversation id are skipped without
                                // being stored.
                                if (TextUtils.isEmpty(cid)
                                        || msgs == null) {
                                    continue;
                                }
                                ArrayList<MessageImpl> addList;
                                try {
                                    addList = IMModule.getInstance()
                                            .getMessageCache()
                                            .bulkInsert(cid, msgs);
                                } catch (IMException e) {
                                    trace.error(
                                            "[Push] bulk save msg err cid="
                                                    + cid + " sz="
                                                    + msgs
                                                    .size());
                                    AckUtils.ackFailed(ack, "save msgs fail, " + cid);
                                    return;
                                }
                                if (addList != null) {
                                    trace.info("[Push] Save msgs succ cid="
                                            + cid + " sz="
                                            + addList.size());
                                    // Only messages that bulkInsert reports as added are
                                    // announced, tagged as reconnect data.
                                    MessageNotifier.notifyAddedList(new ArrayList<Message>(addList), MessageListener.DataType.RECONNECT);
                                    for (MessageImpl added : addList) {
                                        // Each added message is counted toward unread in the same
                                        // way as a message delivered by a normal push.
                                        MessagePushHandler.countUnread(cid, added); // as a pushed message
                                    }
                                } else {
                                    // A null result is logged as an error or already-present
                                    // messages, and the loop moves on to the next conversation.
                                    trace.error("[Push] Save msgs err or exist cid="
                                            + cid + " sz="
                                            + msgs.size());
                                }
                            }
                            // Runs after the insert loop and covers every cached conversation,
                            // including those whose insert returned null.
                            IMModule.getInstance()
                                    .getConversationCache()
                                    .updateLastMessages(lastMessages);
                            // The user refresh draws only on open id data from messages that
                            // converted successfully.
                            UserConverter.refreshUsersFromModels(openIdExMap.values());
                        }
                        // Success is acked here, before the uncached conversations are fetched and
                        // before the remaining lists are handled.
                        AckUtils.ackSuccess(ack);
                        trace.info("[Push] Ack succ ");
                        if (pendingMessages.size() > 0) {
                            trace.error("[Push] Conv not exist, sz="
                                    + pendingMessages.size());
                            Set<String> cidSet = pendingMessages.keySet();
                            for (String item : cidSet) {
                                try {
                                    // Messages are stored before their conversation exists
                                    // locally; a failed insert is only logged and does not change
                                    // the ack already sent.
                                    IMModule.getInstance().getMessageCache().bulkInsert(item, pendingMessages.get(item));
                                } catch (IMException e) {
                                    trace.error("[Push] bulk save msg err, absent cid=" + item);
                                }
                            }
                            List<String> cids = new ArrayList<String>(cidSet);
                            if (!cids.isEmpty()) {
                                // The rpcHandler routes the fetched conversations into
                                // processResult, where the pending messages are attached and
                                // announced.
                                IMModule.getInstance().getConversationRpc()
                                        .getConversations(cids, rpcHandler);
                            }
                        }
                        if (reconnectModel.readList != null &&
                                !reconnectModel.readList.isEmpty()) {
                            for(DeliveryMessageStatusModel msgStatusModel : reconnectModel.readList){
                                // Each helper call below starts its own task and passes a null
                                // ack, so these entries are never acknowledged one by one.
                                DeliveryStatusHelper.handleDeliveryStatusUpdate(null, msgStatusModel);
                            }
                        }
                        if (reconnectModel.conversationList != null &&
                                !reconnectModel.conversationList.isEmpty()) {
                            for(ConversationNotificationModel conversationModel : reconnectModel.conversationList){
                                ConversationNotificationHandler.handleConversationNotify(null, conversationModel);
                            }
                        }
                        if (reconnectModel.messageTagList != null &&
                                !reconnectModel.messageTagList.isEmpty()) {
                            for(MessageTagNoticeModel tagModel : reconnectModel.messageTagList){
                                MessageTagHelper.handleMessagePriority(null, tagModel);
                            }
                        }
                        if (reconnectModel.conversationPrivateList != null &&
                                !reconnectModel.conversationPrivateList.isEmpty()) {
                            for(ConversationPrivateModel convPrivateModel : reconnectModel.conversationPrivateList){
                                ConversationPrivateHandler.handleConversationPrivate(null, convPrivateModel);
                            }
                        }
                        // Recall reconnect
                        if (reconnectModel.msgNoticeList != null &&
                                !reconnectModel.msgNoticeList.isEmpty()) {
                            for (MessageNoticeModel msgNoticeModel : reconnectModel.msgNoticeList) {
                                MessageNoticeHelper.handleMessageNotice(null, msgNoticeModel);
                            }
                        }
                    } finally {
                        TraceLog.closeTrace(trace);
                    }
                }

                @Override
                public RpcTask<Void, List<ConversationImpl>>.RpcResult processResult(RpcTask<Void, List<ConversationImpl>>.RpcResult rpcResult) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceLog.beginTrace("[TAG] Reconnect after");

                        // A failed or empty fetch leaves the pending messages stored without a
                        // conversation, and no added-message notification is sent for them.
                        if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                            trace.info("[Push] Rpc get conv suc");
                            ArrayList<ConversationImpl> addList = IMModule.getInstance()
                                    .getConversationCache().bulkMerge(rpcResult.mRpcResult);
                            if (addList != null && !addList.isEmpty()) {
                                for (Conversation co : addList) {
                                    // Only conversations newly added by bulkMerge are matched
                                    // against pendingMessages.
                                    List<MessageImpl> list = pendingMessages.get(co.conversationId());
                                    if (list != null && !list.isEmpty()) {
                                        for (MessageImpl msg : list) {
                                            // Each pending message gets its conversation before
                                            // the reconnect notification, so listeners receive
                                            // messages with a conversation attached.
                                            MessageConverter
                                                    .setConversation(msg, (ConversationImpl) co);
                                        }
                                        ArrayList<Message> messages = new ArrayList<Message>(list);
                                        MessageNotifier.notifyAddedList(messages, MessageListener.DataType.RECONNECT);
                                    }
                                }
                            }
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
}
