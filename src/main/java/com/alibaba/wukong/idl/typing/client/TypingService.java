/*
 * Declares one remote call, send, which takes a TypingModel and reports only completion through a
 * Void handler.
 */
package com.alibaba.wukong.idl.typing.client;

import com.alibaba.wukong.idl.typing.models.TypingModel;
import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.SClient;

/**
 * 正在输入远程接口
 */
public interface TypingService extends SClient {

  void send(TypingModel typing, RequestHandler<Void> response);
}
