package com.alibaba.wukong.idl.sync.client;

import com.alibaba.wukong.idl.sync.models.SyncInfoModel;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;
import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.SClient;

/**
 * 数据同步远程接口
 */
public interface SyncService extends SClient {

  /**
   * get sync state
   */
  void getState(SyncInfoModel request, RequestHandler<SyncInfoModel> response);

  /**
   * get diff
   */
  void getDiff(SyncInfoModel request, RequestHandler<SyncPushPackageModel> response);

  /**
   * ack diff data
   */
  void ackDiff(SyncInfoModel request, RequestHandler<Void> response);
}
