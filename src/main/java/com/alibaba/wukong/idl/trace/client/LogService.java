/*
 * Declares one remote call that submits a LogModel, with a Void-typed handler since no result
 * value comes back.
 */
package com.alibaba.wukong.idl.trace.client;

import com.alibaba.wukong.idl.trace.models.LogModel;
import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.SClient;

/**
 * wukong sdk端日志服务
 */
public interface LogService extends SClient {

  void log(LogModel request, RequestHandler<Void> response);
}
