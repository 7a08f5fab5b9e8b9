package com.alibaba.wukong.idl.trace.client;

import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.SClient;

/**
 * 前后台状态上报服务
 */
public interface AppStatusService extends SClient {

  /**
   * 用户切换了前后台状态，需要上报给服务端
   * @param status 前后台状态
   */
  void switchTo(Integer status, RequestHandler<Void> response);
}
