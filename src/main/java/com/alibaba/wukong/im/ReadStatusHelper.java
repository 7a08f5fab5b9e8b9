/*
 * Marks pushed message ids as read, grouped by conversation, and can also clear those
 * conversations' unread counts. Inside an RpcTask on the IM executor, entries whose conversation
 * is cached are marked read straight away. The rest are kept in pendingMids until their
 * conversations are fetched. processResult merges the fetched conversations and then marks their
 * pending messages read. The push is acked after the grouping step, before any fetch completes.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.im.models.DeliveryMessageReadStatusModel;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.utils.Utils;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ReceiverStatus receive handling
 */
public class ReadStatusHelper {

    /**
     * A null or empty list still starts the task, which then only acks success.
     */
    public static void handleReadStatusList(final ReceiverMessageHandler.AckCallback ack, final List<DeliveryMessageReadStatusModel> readStatusList, final boolean resetUnreadCount) {
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] MsgRecverStatus start");
            if (readStatusList == null) {
                trace.info("[Push] Recv msg recver status null");
            } else {
                trace.info("[Push] Recv msg recver status " + readStatusList.size());
            }

            new RpcTask<Void, List<ConversationImpl>>(null, true,
                    ImContext.getInstance().getExecutor()) {

                // Written by onExecuteRpc and read by processResult after the fetch, so it carries
                // the conversation ids and message ids of uncached conversations between the two
                // steps.
                final Map<String, List<Long>> pendingMids = new HashMap<String, List<Long>>();

                @Override
                public void onExecuteRpc(Void nothing,
                        Callback<List<ConversationImpl>> handler) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceLog.beginTrace("[TAG] MsgRecverStatus exe");
                        String cid;
                        long mid;
                        Conversation conv;
                        if (readStatusList != null && !readStatusList.isEmpty()) {
                            Map<String, List<Long>> existConvMsgs = new HashMap<String, List<Long>>();
                            Map<String, Conversation> conversationMap = new HashMap<String, Conversation>();
                            // Each entry is grouped by whether its conversation is in the cache.
                            // For example, (A,1), (A,2), (B,7) with only A cached gives
                            // existConvMsgs {A:[1,2]} and pendingMids {B:[7]}. A repeated message
                            // id is added to its list again.
                            for (DeliveryMessageReadStatusModel readModel : readStatusList) {
                                cid = readModel.conversationId;
                                mid = Utils.longValue(readModel.messageId);
                                conv = IMModule.getInstance().getConversationCache()
                                        .getConversation(cid);
                                if (conv == null) {
                                    List<Long> mids = pendingMids.get(cid);
                                    if (mids == null) {
                                        mids = new ArrayList<Long>();
                                        pendingMids.put(cid, mids);
                                    }
                                    mids.add(mid);
                                } else {
                                    // Recorded only for cached conversations, so the unread reset
                                    // below touches just those ids.
                                    conversationMap.put(cid, conv);
                                    List<Long> mids = existConvMsgs.get(cid);
                                    if (mids == null) {
                                        mids = new ArrayList<Long>();
                                        existConvMsgs.put(cid, mids);
                                    }
                                    mids.add(mid);
                                }
                            }
                            if (!existConvMsgs.isEmpty()) {
                                for (Map.Entry<String, List<Long>> entry : existConvMsgs.entrySet()) {
                                    cid = entry.getKey();
                                    List<Long> mids = entry.getValue();
                                    // Each cached conversation gets a single markAsRead call with
                                    // all of its message ids.
                                    IMModule.getInstance().getMessageCache().markAsRead(cid, mids);
                                }
                                if (resetUnreadCount) {
                                    ArrayList<String> cidList = new ArrayList<String>(conversationMap.keySet());
                                    // Unread counts are cleared only for the cached conversations;
                                    // fetched ones are reset in processResult.
                                    IMModule.getInstance().getConversationCache().clearUnreadCounts(cidList);
                                }
                            }
                            // The pending conversation ids are fetched in one call; the list is
                            // empty when every conversation was cached.
                            List<String> cids = new ArrayList<String>(pendingMids.keySet());
                            IMModule.getInstance().getConversationRpc()
                                    .getConversations(cids, handler);
                        }
                    } finally {
                        TraceLog.closeTrace(trace);
                    }
                    // Placed after the finally, so success is acked for null, empty and non-empty
                    // lists alike, before the fetch result arrives.
                    AckUtils.ackSuccess(ack);
                }

                @Override
                public RpcTask<Void, List<ConversationImpl>>.RpcResult processResult(RpcTask<Void, List<ConversationImpl>>.RpcResult rpcResult) {
                    if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        // Only conversations returned by bulkMerge are handled, so their pending
                        // message ids are marked read only once the conversation is in the cache.
                        ArrayList<ConversationImpl> addList = IMModule.getInstance().getConversationCache()
                                .bulkMerge(rpcResult.mRpcResult);
                        if (addList != null && !addList.isEmpty()) {
                            for (Conversation co : addList) {
                                String cid = co.conversationId();
                                // The same flag as for cached conversations decides whether the
                                // newly merged conversation's unread count is reset.
                                if (resetUnreadCount) {
                                    Conversation conversation = IMModule.getInstance().getConversationCache().getConversation(cid);
                                    conversation.resetUnreadCount();
                                }
                                List<Long> mids = pendingMids.get(cid);
                                IMModule.getInstance().getMessageCache().markAsRead(cid, mids);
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

}
