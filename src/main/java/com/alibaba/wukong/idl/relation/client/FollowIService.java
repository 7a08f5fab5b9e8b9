/*
 * Declares the remote follow-relation calls; every method takes a session id first and returns
 * void, with the result typed by the RequestHandler it is given.
 */
package com.alibaba.wukong.idl.relation.client;

import com.alibaba.wukong.idl.relation.models.FollowModel;
import com.alibaba.wukong.idl.relation.models.FollowPageModel;
import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.SClient;

/**
 * 关注关系操作远程接口
 */
public interface FollowIService extends SClient {

  /**
   * Per-user calls on uid report back a single FollowModel.
   */
  void follow(Long sessionId, Long uid, RequestHandler<FollowModel> response);

  void unfollow(Long sessionId, Long uid, RequestHandler<FollowModel> response);

  void getStatus(Long sessionId, Long uid, RequestHandler<FollowModel> response);

  /**
   * Paged listings take a cursor and an offset and report a FollowPageModel holding the entries
   * plus next and previous cursors.
   */
  void listBilateral(Long sessionId, Long cursor, Integer offset, RequestHandler<FollowPageModel> response);

  void listFollowings(Long sessionId, Long cursor, Integer offset, RequestHandler<FollowPageModel> response);

  void listFollowers(Long sessionId, Long cursor, Integer offset, RequestHandler<FollowPageModel> response);

  void listAll(Long sessionId, Long cursor, Integer offset, RequestHandler<FollowPageModel> response);

}
