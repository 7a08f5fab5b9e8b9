/*
 * Declares two remote calls, send and forward, which take different request models but both
 * deliver a SendResultModel to their handler, so callers can handle either result the same way.
 */
package com.alibaba.wukong.idl.im.client;

import com.alibaba.wukong.idl.im.models.ForwardMessageModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.alibaba.wukong.idl.im.models.SendResultModel;
import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.SClient;

/**
 * 消息发送远程接口
 */
public interface IDLSendService extends SClient {

  void send(SendMessageModel message, RequestHandler<SendResultModel> response);

  void forward(ForwardMessageModel message, RequestHandler<SendResultModel> response);
}
