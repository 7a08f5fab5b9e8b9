/*
 * Declares the remote message calls, from listing and fetching messages to tagging, extending,
 * removing and recalling them. None returns a value: each result goes to the RequestHandler, typed
 * with the result model, or with Void where only completion is reported. listUnreadMembers,
 * updateMemberTag and listMemberStatusByMessageId each work on one messageId, and the latter two
 * also take a list of openIds.
 */
package com.alibaba.wukong.idl.im.client;

import com.alibaba.wukong.idl.im.models.MemberMessageStatusModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.UnReadMemberModel;
import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.SClient;

import java.util.List;
import java.util.Map;

/**
 * 消息远程接口
 */
public interface IDLMessageService extends SClient {

  void listUnreadMembers(Long messageId, RequestHandler<List<UnReadMemberModel>> response);

  void listMessages(String conversationId, Boolean isGreaterThan, Long timestamp, Integer count, RequestHandler<List<MessageModel>> response);

  void updateMemberTag(List<Long> openIds, Long messageId, Long tag, RequestHandler<Void> response);

  void getMessageById(Long messageId, RequestHandler<MessageModel> response);

  void updateExtension(Long messageId, Map<String, String> extension, RequestHandler<Void> response);

  void listMemberStatusByMessageId(List<Long> openIds, Long messageId, RequestHandler<List<MemberMessageStatusModel>> response);

  void removes(List<Long> messageIds, RequestHandler<Void> response);

  void recallMessage(Long messageId, RequestHandler<Void> response);
}
