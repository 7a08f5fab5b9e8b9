/*
 * Declares two remote calls: updateData sends an Integer update type with an AliasModel and
 * receives an AliasModel back, and queryAll takes no arguments and receives a list of AliasModel.
 */
package com.alibaba.wukong.idl.user.client;

import com.alibaba.wukong.idl.user.models.AliasModel;
import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.SClient;

import java.util.List;

/**
 * 用户备注远程接口
 */
public interface AliasIService extends SClient {

  void updateData(Integer updateType, AliasModel alias, RequestHandler<AliasModel> response);

  void queryAll(RequestHandler<List<AliasModel>> response);
}
