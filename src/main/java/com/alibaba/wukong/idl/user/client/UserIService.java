/*
 * Declares remote calls that fetch ProfileModel values by one or many openIds or mobile numbers,
 * plus updateUserProfile, which reports only completion. The batch lookup by mobile also takes an
 * appKey and an isCreateNew flag that the single lookup does not.
 */
package com.alibaba.wukong.idl.user.client;

import com.alibaba.wukong.idl.user.models.ProfileModel;
import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.SClient;

import java.util.List;

/**
 * 用户资料远程接口
 */
public interface UserIService extends SClient {

  void getUserProfileByOpenId(Long openId, RequestHandler<ProfileModel> response);

  void getUserProfilesByOpenIds(List<Long> openIds, RequestHandler<List<ProfileModel>> response);

  void getUserProfileByMobile(String mobile, RequestHandler<ProfileModel> response);

  void getUserProfilesByMobiles(String appKey, List<String> mobiles, Boolean isCreateNew, RequestHandler<List<ProfileModel>> response);

  void updateUserProfile(ProfileModel profile, RequestHandler<Void> response);
}
