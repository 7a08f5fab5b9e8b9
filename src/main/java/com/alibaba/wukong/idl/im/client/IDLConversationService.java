/*
 * Declares the remote conversation calls as an SClient interface. No method returns a value: each
 * sends its arguments, and the server's answer arrives later at the RequestHandler given as its
 * last parameter. Listing, lookup, creation, membership, settings and lifecycle calls all have
 * this shape, and several of them also take a SendMessageModel along with the change.
 */
package com.alibaba.wukong.idl.im.client;

import com.alibaba.wukong.idl.im.models.CodeModel;
import com.alibaba.wukong.idl.im.models.ConversationCardModel;
import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.idl.im.models.CreateConversationModel;
import com.alibaba.wukong.idl.im.models.MemberRoleModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.SClient;

import java.util.List;
import java.util.Map;

/**
 * 会话远程接口
 */
public interface IDLConversationService extends SClient {

  void listNewest(Integer count, RequestHandler<List<ConversationModel>> response);

  /**
   * Pages by a Long cursor and a count, while listMembers pages by offset and count.
   */
  void listGroup(Long cursor, Integer count, RequestHandler<List<ConversationModel>> response);

  void getByIdUnlimited(String conversationId, RequestHandler<ConversationModel> response);

  /**
   * Takes many ids in one request, and the answer is a list of conversation models.
   */
  void getByIds(List<String> conversationIds, RequestHandler<List<ConversationModel>> response);

  /** 返回新会话的id */
  void create(CreateConversationModel conversation, SendMessageModel message, RequestHandler<String> response);

  void listMembers(String conversationId, Integer offset, Integer count, RequestHandler<List<MemberRoleModel>> response);

  /**
   * Both addMembers and removeMembers take open ids as Long values and answer with a list of Long.
   */
  void addMembers(String conversationId, List<Long> openIds, SendMessageModel message, RequestHandler<List<Long>> response);

  /**
   * isCleanUp is a boxed Boolean, just as in quit and quitSilent, which take the same trio of id,
   * flag and message.
   */
  void removeMembers(String conversationId, List<Long> openIds, Boolean isCleanUp, SendMessageModel message, RequestHandler<List<Long>> response);

  void updateTitle(String conversationId, String title, SendMessageModel message, RequestHandler<Void> response);

  void updateIcon(String conversationId, String icon, SendMessageModel message, RequestHandler<Void> response);

  void updateTag(String conversationId, Long tag, RequestHandler<Void> response);

  void updateExtension(String conversationId, Map<String, String> extension, RequestHandler<Void> response);

  void quit(String conversationId, Boolean isCleanUp, SendMessageModel message, RequestHandler<Void> response);

  void quitSilent(String conversationId, Boolean isCleanUp, SendMessageModel message, RequestHandler<Void> response);

  void updateNotificationOff(String conversationId, Integer status, RequestHandler<Void> response);

  void updateNotificationSound(String conversationId, String sound, RequestHandler<Void> response);

  /**
   * hides takes several ids and no message, while hideAndClear takes a single id.
   */
  void hides(List<String> conversationIds, RequestHandler<Void> response);

  void hideAndClear(String conversationId, RequestHandler<Void> response);

  /** 返回新的置顶值 */
  void setTop(String conversationId, Boolean toTop, RequestHandler<Long> response);

  /**
   * Sets one status on several conversations in a single request.
   */
  void updateStatus(List<String> conversationIds, Integer status, RequestHandler<Void> response);

  /**
   * getCode answers with a CodeModel for one conversation, and verifyCode takes a code string and
   * answers with a ConversationCardModel.
   */
  void getCode(String conversationId, RequestHandler<CodeModel> response);

  void verifyCode(String code, RequestHandler<ConversationCardModel> response);

  /**
   * The new owner is given by open id, along with a SendMessageModel, as in the membership calls.
   */
  void updateOwner(String conversationId, Long openId, SendMessageModel message, RequestHandler<Void> response);

  void disband(String conversationId, RequestHandler<Void> response);

  void updateAuthority(String conversationId, Integer authority, RequestHandler<Void> response);

  void updateMemberLimit(String conversationId, Integer limit, RequestHandler<Void> response);

  void updateSuperGroup(String conversationId, Integer superGroup, RequestHandler<Void> response);

  void clear(String conversationId, RequestHandler<Void> response);
}
