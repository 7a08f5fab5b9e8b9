/*
 * Wraps the message-related server calls: sending, forwarding, listing, fetching, recalling and
 * deleting messages, and updating read state, member tags and extensions, plus listing receivers.
 * Each public method first validates its arguments and reports a parameter error to the listener
 * without calling the server. It then builds a request handler whose convertDo turns the server
 * model into the listener's value, logs the call with TraceLogger under the handler's id, and
 * issues the request through ServiceFactory, or through SyncEngine for read updates. Methods whose
 * results need user lookups override onSuccess and pass the raw models to UserConverter, which
 * answers the listener itself.
 */
package com.alibaba.wukong.im;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.client.IDLMessageService;
import com.alibaba.wukong.idl.im.client.IDLMessageStatusService;
import com.alibaba.wukong.idl.im.client.IDLSendService;
import com.alibaba.wukong.idl.im.models.MemberMessageStatusModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.SendResultModel;
import com.alibaba.wukong.idl.im.models.UnReadMemberModel;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.utils.Utils;
import com.alibaba.wukong.sync.SyncEngine;
import com.alibaba.wukong.sync.SyncRequestHandler;
import com.selrovel.idl.client.ServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageRpc {

    /**
     * 发送消息给会话，支持单聊/群聊
     */
    public void sendMessage(final MessageImpl message,
                            Callback<MessageImpl> listener) {
        // A null message is rejected before any handler is built, so no trace entry or request is
        // made.
        if (message == null) {
            if (listener != null) {
                listener.onException("101002", "PARAMETER_ERR message is null");
            }
            return;
        }

        // The handler converts the SendResultModel back into the very message passed in, so the
        // caller's object is updated in place with server data rather than replaced.
        RpcRequestHandler<SendResultModel, MessageImpl> rpcHandler = new RpcRequestHandler(
                listener) {
            @Override
            public Object convertDo(Object object) {
                return toMessage((SendResultModel) object);
            }

            public MessageImpl toMessage(SendResultModel model) {
                // A null result model becomes a null result and leaves the message unchanged.
                if (model == null) {
                    return null;
                }
                message.mMid = Utils.longValue(model.messageId);
                message.mCreatedAt = Utils.longValue(model.createdAt);
                // A freshly sent message's last-modified time starts equal to its server creation
                // time.
                message.mLastModify = message.mCreatedAt;
                message.mMessageStatus = Message.MessageStatus.SENT;
                // Unread and total counts are set only when the result carries the nested model;
                // otherwise the earlier values stay.
                if (model.model != null) {
                    message.mUnreadCount = Utils.intValue(model.model.unReadCount);
                    message.mTotalCount = Utils.intValue(model.model.totalCount);
                }

                return message;
            }
        };

        // Each call is logged under its handler's getMid() value before the request is issued.
        TraceLog.logTrace(rpcHandler.getMid(), "[TAG] MsgRpc send",
                              "[Rpc] sendMsg");

        // set 2 mins timeout
        rpcHandler.addBeforeFiler(new TimeoutRequestFilter(2 * 60 * 1000));

        // The send model carries the current user's nickname from ImContext along with the
        // message.
        ServiceFactory.get(IDLSendService.class).send(MessageConverter.buildSendMessageModel(message, ImContext
                .getInstance().getNickname()), rpcHandler);
    }

    /**
     * 更新单聊和群聊中消息的已读状态
     */
    public void updateToRead(Map<String, String> headers, final List<Long> messageIds,
                              final Callback<Void> listener) {

        // An empty id list is rejected here, so a flush with nothing to report never reaches the
        // server.
        if (messageIds == null || messageIds.isEmpty()) {
            if (listener != null) {
                listener.onException("101002", "PARAMETER_ERR messageIds is null or empty");
            }
            return;
        }

        // Uses SyncRequestHandler and SyncEngine rather than RpcRequestHandler, with the headers
        // given by the caller; MessageReadTask supplies the conversation id under "cid". Success
        // and failure are forwarded to the listener; SyncRequestHandler queues a timed-out call.
        SyncRequestHandler<Void> rpcHandler = new SyncRequestHandler<Void>(
                headers) {
            @Override
            public void onSuccess(Void object) {
                if (listener != null) {
                    listener.onSuccess(object);
                }
            }

            @Override
            public void onException(String code, String reason) {
                if (listener != null) {
                    listener.onException(code, reason);
                }
            }
        };

        SyncEngine.get(IDLMessageStatusService.class).updateToRead(messageIds,
                                                                   rpcHandler);
    }

    /**
     * 获取单条消息的未读成员列表
     */
    public void listUnreadMembers(long messageId,
                                   final Callback<List<MessageReceiver>> listener) {

        // Ids of zero or below are treated as invalid.
        if (messageId <= 0) {
            if (listener != null) {
                listener.onException("101002", "PARAMETER_ERR invalid messageId");
            }

            return;
        }

        RpcRequestHandler<List<UnReadMemberModel>, List<MessageReceiver>> rpcHandler = new RpcRequestHandler(
                listener) {

            @Override
            public Object convertDo(Object object) {
                return toReceivers((List<UnReadMemberModel>) object);
            }

            @Override
            public void onSuccess(Object object) {
                List<UnReadMemberModel> messageReceiverDetails = (List<UnReadMemberModel>) object;
                resolveUnread(messageReceiverDetails);
            }

            public void resolveUnread(List<UnReadMemberModel> data) {
                UserConverter.resolveUnreadMembers(data, listener);
            }

            public List<MessageReceiver> toReceivers(
                    List<UnReadMemberModel> data) {
                // receivers are resolved in onSuccess instead
                return null;
            }
        };

        TraceLog.logTrace(rpcHandler.getMid(), "[TAG] MsgRpc unreadMembers",
                              "[Rpc] unreadMembers");

        ServiceFactory.get(IDLMessageService.class).listUnreadMembers(
                messageId, rpcHandler);
    }

    public void listMessages(final String cid, MessageImpl referObject, boolean isGreaterThan, int count,
                              final Callback<List<MessageImpl>> listener) {
        // A null or empty conversation id is rejected; referObject and count are not checked.
        if (TextUtils.isEmpty(cid)) {
            if (listener != null) {
                listener.onException("101002", "PARAMETER_ERR conversationId is empty");
            }
            return;
        }

        RpcRequestHandler<List<MessageModel>, List<MessageImpl>> rpcHandler = new RpcRequestHandler(
                listener, 5000) {

            @Override
            public Object convertDo(Object object) {
                return toMessages((List<MessageModel>) object);
            }

            public List<MessageImpl> toMessages(List<MessageModel> data) {
                List<MessageImpl> result = new ArrayList<MessageImpl>();
                if (data != null) {
                    // The conversation is looked up once from the cache and shared by every
                    // converted message; null entries in the server list are skipped.
                    final ConversationImpl conversation = IMModule.getInstance().getConversationCache().getConversation(cid);
                    for (MessageModel m : data) {
                        if (m == null) {
                            continue;
                        }

                        result.add(MessageConverter.fromMessageModel(m, ImContext.getInstance().getUid(), conversation));
                    }
                }
                return result;
            }
        };

        // without a reference message, older messages are listed from the newest one
        long timestamp = (referObject == null ? 0 : referObject.mCreatedAt);
        // Example: with no reference and isGreaterThan true the timestamp stays 0; with
        // isGreaterThan false it becomes Long.MAX_VALUE. A reference whose mCreatedAt is 0 or
        // below is treated like no reference.
        if (isGreaterThan == false && timestamp <= 0) {
            timestamp = Long.MAX_VALUE;
        }

        TraceLog.logTrace(rpcHandler.getMid(), "[TAG] MsgRpc listMsgs",
                              "[Rpc] listMsgs");

        ServiceFactory.get(IDLMessageService.class).listMessages(cid, isGreaterThan, timestamp, count, rpcHandler);
    }

    public void forwardMessage(final MessageImpl message, final String toConversationId,
                               final Callback<MessageImpl> listener) {

        if (message == null) {
            if (listener != null) {
                listener.onException("101002", "PARAMETER_ERR forward message is null");
            }
            return;
        }

        // Both checks run before the uuid is generated, so a rejected forward does no other work.
        if (TextUtils.isEmpty(toConversationId)) {
            if (listener != null) {
                listener.onException("101002", "PARAMETER_ERR toConversationId is empty");
            }
            return;
        }

        // Generated before the request so that the same value goes into the forward model and
        // becomes the local id of the resulting message.
        final String uuid = RequestUtils.generateId();
        RpcRequestHandler<SendResultModel, MessageImpl> rpcHandler = new RpcRequestHandler(
                listener) {

            @Override
            public Object convertDo(Object object) {
                return toMessage((SendResultModel) object);
            }

            public MessageImpl toMessage(SendResultModel model) {
                if (model == null) {
                    return null;
                }

                // Unlike sendMessage, a new message is built: the original is copied, moved to the
                // target conversation, attributed to the current user and marked sent and read.
                MessageImpl newMsg = MessageImpl.newInstance();
                MessageConverter.copyMessage(message, newMsg, false);
                newMsg.mConversation = IMModule.getInstance().getConversationCache().getConversation(toConversationId);
                newMsg.mLocalId = uuid;
                newMsg.mSenderId = ImContext.getInstance().getUid();
                // Server id and creation time come from the send result; mLastModify starts equal
                // to mCreatedAt, as in sendMessage.
                newMsg.mMid = Utils.longValue(model.messageId);
                newMsg.mCreatedAt = Utils.longValue(model.createdAt);
                newMsg.mLastModify = newMsg.mCreatedAt;
                newMsg.mMessageStatus = Message.MessageStatus.SENT;
                newMsg.mIsRead = true;
                if (model.model != null) {
                    newMsg.mUnreadCount = Utils.intValue(model.model.unReadCount);
                    newMsg.mTotalCount = Utils.intValue(model.model.totalCount);
                }
                // doAfter is called last, once every field has been filled in.
                newMsg.doAfter();
                return newMsg;
            }
        };

        TraceLog.logTrace(rpcHandler.getMid(), "[TAG] MsgRpc forward",
                              "[Rpc] fwdMsg");

        // The request refers to the original by its server id mMid and template id, not by its
        // content.
        ServiceFactory.get(IDLSendService.class).forward(MessageConverter.buildForwardMessageModel(uuid, message.mMid,
                                                                                            toConversationId, ImContext
                                                                                                    .getInstance().getNickname(),
                                                                                            message.mTemplateId),
                                                         rpcHandler);
    }

    /**
     * 更新消息优先级成员列表
     */
    public void updateMemberTag(long messageId, long priTag,
                                 List<Long> openIds, final Callback<Void> listener) {

        if (messageId <= 0) {
            if (listener != null) {
                listener.onException("101002", "PARAMETER_ERR invalid messageId");
            }

            return;
        }

        // Both a positive message id and a non-empty openIds list are required.
        if (openIds == null || openIds.isEmpty()) {
            if (listener != null) {
                listener.onException("101002", "PARAMETER_ERR openIds is null or empty");
            }
            return;
        }

        RpcRequestHandler<Void, Void> rpcHandler = new RpcRequestHandler(
                listener) {

            @Override
            public Object convertDo(Object object) {
                // convertDo just returns the Void value, which is always null.
                return passThrough((Void) object);
            }

            public Void passThrough(Void data) {
                return data;
            }
        };

        TraceLog.logTrace(rpcHandler.getMid(), "[TAG] MsgRpc updatePriTag",
                              "[Rpc] updateMsgPriTag");

        ServiceFactory.get(IDLMessageService.class).updateMemberTag(openIds, messageId, priTag, rpcHandler);
    }

    /**
     * 根据id获取单条消息
     */
    public void getMessageById(long messageId, final String conversationId,
                                final Callback<MessageImpl> listener) {

        if (messageId <= 0) {
            if (listener != null) {
                listener.onException("101002", "PARAMETER_ERR invalid messageId");
            }

            return;
        }

        RpcRequestHandler<MessageModel, MessageImpl> rpcHandler = new RpcRequestHandler(
                listener) {

            @Override
            public Object convertDo(Object object) {
                return toMessage((MessageModel) object);
            }

            public MessageImpl toMessage(MessageModel data) {

                // Before conversion, the sender's user record is refreshed with the open id and
                // tag carried in the message, when the message includes them.
                if (data != null && data.baseMessage != null && data.baseMessage.openIdEx != null) {

                    long uid = Utils.longValue(data.baseMessage.openIdEx.openId);
                    long tag = Utils.longValue(data.baseMessage.openIdEx.tag);
                    UserConverter.refreshUser(uid, tag);
                }

                // conversationId is only used to look up the cached conversation attached to the
                // result.
                return MessageConverter.fromMessageModel(data, ImContext.getInstance()
                        .getUid(), IMModule.getInstance().getConversationCache().getConversation(conversationId));
            }
        };

        TraceLog.logTrace(rpcHandler.getMid(), "[TAG] MsgRpc getMsg",
                              "[Rpc] getMsg");

        ServiceFactory.get(IDLMessageService.class).getMessageById(messageId,
                                                                   rpcHandler);
    }

    /**
     * 更新消息扩展字段
     */
    public void updateExtension(long messageId,
                                 Map<String, String> extension, final Callback<Void> listener) {
        if (messageId <= 0) {
            if (listener != null) {
                listener.onException("101002", "PARAMETER_ERR invalid messageId");
            }
            return;
        }

        RpcRequestHandler<Void, Void> rpcHandler = new RpcRequestHandler(
                listener) {

            @Override
            public Object convertDo(Object object) {
                return passThrough((Void) object);
            }

            public Void passThrough(Void data) {
                return data;
            }
        };

        // The extension map is sent as given; only the message id is validated.
        ServiceFactory.get(IDLMessageService.class).updateExtension(
                messageId, extension, rpcHandler);
    }

    /**
     * 获取消息接收成员的状态列表
     */
    public void listReceivers(List<Long> receiverOpenIds, long messageId,
                              final Callback<List<MessageReceiver>> listener) {
        if (messageId <= 0) {
            if (listener != null) {
                listener.onException("101002", "PARAMETER_ERR invalid messageId");
            }

            return;
        }

        // As in listUnreadMembers, onSuccess passes the raw list to
        // UserConverter.resolveMessageReceivers, which answers the listener, and toReceivers
        // yields null.
        RpcRequestHandler<List<MemberMessageStatusModel>, List<MessageReceiver>> rpcHandler = new RpcRequestHandler(
                listener) {

            @Override
            public Object convertDo(Object object) {
                return toReceivers((List<MemberMessageStatusModel>) object);
            }

            @Override
            public void onSuccess(Object object) {
                List<MemberMessageStatusModel> messageReceiverDetails = (List<MemberMessageStatusModel>) object;
                resolveReceivers(messageReceiverDetails);
            }

            public void resolveReceivers(
                    List<MemberMessageStatusModel> data) {
                UserConverter.resolveMessageReceivers(data, listener);
            }

            public List<MessageReceiver> toReceivers(
                    List<MemberMessageStatusModel> data) {
                // receivers are resolved in onSuccess instead
                return null;
            }
        };

        TraceLog.logTrace(rpcHandler.getMid(), "[TAG] MsgRpc listReceiver",
                              "[Rpc] listMsgReceiver");

        ServiceFactory.get(IDLMessageService.class).listMemberStatusByMessageId(receiverOpenIds, messageId, rpcHandler);
    }

    /**
     * 批量删除消息
     */
    public void removeMessages(List<Long> messageIds,
                               final Callback<Void> listener) {

        if (messageIds == null || messageIds.isEmpty()) {
            if (listener != null) {
                listener.onException("101002", "PARAMETER_ERR messageIds is null or empty");
            }

            return;
        }

        // Same pass-through handler as updateMemberTag and recallMessage.
        RpcRequestHandler<Void, Void> rpcHandler = new RpcRequestHandler(
                listener) {

            @Override
            public Object convertDo(Object object) {
                return passThrough((Void) object);
            }

            public Void passThrough(Void data) {
                return data;
            }
        };

        TraceLog.logTrace(rpcHandler.getMid(), "[TAG] MsgRpc delMsgs",
                              "[Rpc] DelMsgs");

        // All ids go out in a single request.
        ServiceFactory.get(IDLMessageService.class).removes(messageIds,
                                                            rpcHandler);
    }

    /**
     * 撤回指定消息
     */
    public void recallMessage(Long messageId,
                               final Callback<Void> listener) {
        // Only ids above zero are sent; the recall is one request for one message.
        if (messageId <= 0) {
            if (listener != null) {
                listener.onException("101002", "PARAMETER_ERR invalid messageId");
            }

            return;
        }

        RpcRequestHandler<Void, Void> rpcHandler = new RpcRequestHandler(
                listener) {

            @Override
            public Object convertDo(Object object) {
                return passThrough((Void) object);
            }

            public Void passThrough(Void data) {
                return data;
            }
        };

        TraceLog.logTrace(rpcHandler.getMid(), "[TAG] MsgRpc recallMsg",
                              "[Rpc] RecallMsgs");

        ServiceFactory.get(IDLMessageService.class).recallMessage(messageId,
                                                                  rpcHandler);
    }
}
