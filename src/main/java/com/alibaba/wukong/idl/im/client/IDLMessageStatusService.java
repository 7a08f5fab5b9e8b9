/*
 * Declares a single remote call, updateToRead, which takes a list of message ids and reports only
 * completion through a Void handler.
 */
package com.alibaba.wukong.idl.im.client;

import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.SClient;

import java.util.List;

/**
 * 消息状态远程接口
 */
public interface IDLMessageStatusService extends SClient {

  void updateToRead(List<Long> messageIds, RequestHandler<Void> response);
}
