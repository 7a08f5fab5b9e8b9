/*
 * Declares a single remote call that submits a CloudSettingModel and reports a Long back through
 * the handler.
 */
package com.alibaba.wukong.idl.setting.client;

import com.alibaba.wukong.idl.setting.models.CloudSettingModel;
import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.SClient;

/**
 * 云设置存储远程接口
 */
public interface CloudSettingIService extends SClient {

  void updateCloudSettings(CloudSettingModel data, RequestHandler<Long> response);
}
