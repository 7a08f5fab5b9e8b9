/*
 * Sends the user-profile and alias remote calls. Most methods first check their input and report
 * code 101002 straight to the callback when it is null, empty or invalid, with no remote call.
 * Otherwise they build an RpcRequestHandler that is given the callback and whose convertDo turns
 * the server's models into UserImpl or User objects. They then log a trace under the handler's mid
 * and send the call through a service proxy from ServiceFactory. fetchAliases skips the input
 * check because it takes no input.
 */
package com.alibaba.wukong.im;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.idl.user.client.AliasIService;
import com.alibaba.wukong.idl.user.client.UserIService;
import com.alibaba.wukong.idl.user.models.AliasModel;
import com.alibaba.wukong.idl.user.models.ProfileModel;
import com.selrovel.idl.client.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

public class UserRpc {

    public void getUser(Long openId, final Callback<UserImpl> callback) {
        // openId must not be null, because the comparison unboxes it; for example, 0 or -5 fails
        // here with 101002.
        if (openId <= 0) {
            // The code is passed on its own and again as the prefix of the message text.
            callback.onException("101002", "101002openId is invalid");
        } else {
            RpcRequestHandler handler = new RpcRequestHandler(callback) {
                @Override
                public Object convertDo(Object object) {
                    // The raw result arrives as Object and is cast to ProfileModel; a null profile
                    // converts to a null user rather than failing.
                    return convert((ProfileModel) object);
                }

                public UserImpl convert(ProfileModel rpcDo) {
                    return rpcDo != null ?
                            UserImpl.fromProfileModel(rpcDo) : null;
                }
            };
            // The trace is written before the call is sent, under the same mid the handler
            // carries.
            TraceLog.logTrace(handler.getMid(), "[TAG] getProfile by OpenId rpc", "[Rpc] getProfile by OpenId rpc");
            UserIService service = ServiceFactory.get(UserIService.class);
            service.getUserProfileByOpenId(openId, handler);
        }
    }

    /**
     * Rpc API to get users.
     *
     * @param openIds
     *            list of openId
     */
    public void getUserProfiles(List<Long> openIds,
                                     final Callback<List<UserImpl>> callback) {
        // A null list or a list with no ids fails with 101002, and no remote call is made.
        if (openIds == null || openIds.size() == 0) {
            callback.onException("101002", "101002openIds is null or empty");
        } else {
            RpcRequestHandler handler = new RpcRequestHandler(
                    callback) {

                @Override
                public Object convertDo(Object object) {
                    // Null entries in the reply are skipped, so three ids whose reply has one null
                    // entry yield two users. The returned list may therefore be shorter than
                    // openIds and need not line up with it by index.
                    return convertList((List<ProfileModel>) object);
                }

                public List<UserImpl> convertList(List<ProfileModel> rpcDo) {
                    List<UserImpl> userList = new ArrayList<UserImpl>();
                    for (ProfileModel model : rpcDo) {
                        if (model != null) {
                            userList.add(UserImpl.fromProfileModel(model));
                        }
                    }
                    return userList;
                }
            };
            TraceLog.logTrace(handler.getMid(), "[TAG] getProfile by OpenIds rpc", "[Rpc] getProfile by OpenIds rpc");
            UserIService service = ServiceFactory.get(UserIService.class);
            service.getUserProfilesByOpenIds(openIds, handler);

        }

    }

    public void getUserByMobile(String mobile, final Callback<UserImpl> callback) {
        // TextUtils.isEmpty rejects both null and the empty string.
        if (TextUtils.isEmpty(mobile)) {
            callback.onException("101002", "101002mobile is invalid");
        } else {
            RpcRequestHandler handler = new RpcRequestHandler(callback) {
                @Override
                public Object convertDo(Object object) {
                    return convert((ProfileModel) object);
                }

                public UserImpl convert(ProfileModel rpcDo) {
                    return rpcDo != null ?
                            UserImpl.fromProfileModel(rpcDo) : null;
                }
            };
            TraceLog.logTrace(handler.getMid(), "[TAG] getProfile by mobile rpc", "[Rpc] getProfile by mobile rpc");
            UserIService service = ServiceFactory.get(UserIService.class);
            service.getUserProfileByMobile(mobile, handler);
        }
    }

    public void listUsersByMobile(List<String> mobiles, Boolean isCreateNew, final Callback<List<UserImpl>> callback) {
        if (mobiles == null || mobiles.size() == 0) {
            callback.onException("101002", "101002mobiles is null or empty");
        } else {
            RpcRequestHandler handler = new RpcRequestHandler(
                    callback) {

                @Override
                public Object convertDo(Object object) {
                    return convertList((List<ProfileModel>) object);
                }

                public List<UserImpl> convertList(List<ProfileModel> rpcDo) {
                    List<UserImpl> userList = new ArrayList<UserImpl>();
                    // The reply list is iterated directly, so it must not be null, unlike
                    // fetchAliases, which checks for that.
                    for (ProfileModel model : rpcDo) {
                        if (model != null) {
                            userList.add(UserImpl.fromProfileModel(model));
                        }
                    }
                    return userList;
                }
            };
            TraceLog.logTrace(handler.getMid(), "[TAG] getProfile by mobiles rpc", "[Rpc] getProfile by mobiles rpc");
            UserIService service = ServiceFactory.get(UserIService.class);
            // The app key is looked up from the context held by ImContext, and isCreateNew is
            // passed through as given, including null.
            service.getUserProfilesByMobiles(
                    WKManager.getAppKey(ImContext.getInstance().getContext()), mobiles, isCreateNew, handler);
        }
    }

    public void updateProfile(ProfileModel userModel, final Callback<Void> callback) {
        if (userModel == null) {
            callback.onException("101002", "101002 user model is null");
        } else {
            RpcRequestHandler handler = new RpcRequestHandler(callback) {
                @Override
                public Object convertDo(Object object) {
                    // Success always reaches the callback as null, because the Void result carries
                    // nothing to convert.
                    return convert((Void) object);
                }

                public Void convert(Void rpcDo) {
                    return null;
                }
            };
            TraceLog.logTrace(handler.getMid(), "[TAG] updProfile rpc", "[Rpc] updProfile");
            UserIService service = ServiceFactory.get(UserIService.class);
            service.updateUserProfile(userModel, handler);
        }
    }

    /**
     * updateType is not checked here; only a null aliasModel is rejected.
     */
    public void updateAlias(int updateType,AliasModel aliasModel, final Callback<User> callback) {
        if (aliasModel == null) {
            callback.onException("101002", "101002 alias model is null");
        } else {
            RpcRequestHandler handler = new RpcRequestHandler(callback) {
                @Override
                public Object convertDo(Object object) {
                    return convert((AliasModel) object);
                }

                public User convert(AliasModel rpcDo) {
                    // A null reply gives a null User, and otherwise the alias fields come from
                    // UserImpl.fromAliasModel.
                    return  rpcDo == null ? null : UserImpl.fromAliasModel(rpcDo);
                }
            };
            TraceLog.logTrace(handler.getMid(), "[TAG] updAlias rpc", "[Rpc] updAlias");
            AliasIService service = ServiceFactory.get(AliasIService.class);
            service.updateData(updateType,aliasModel, handler);
        }
    }

    /**
     * Has no input to validate, so the call is always sent.
     */
    public void fetchAliases( final Callback<List<User>> callback) {
        RpcRequestHandler handler = new RpcRequestHandler(callback) {
            @Override
            public Object convertDo(Object object) {
                return convertList((List<AliasModel>) object);
            }

            // A null or empty reply yields null rather than an empty list, so callers must handle
            // null. This differs from getUserProfiles, which returns an empty list when no model
            // survives.
            public List<User> convertList(List<AliasModel> rpcDo) {
                List<User> list = null;
                if (rpcDo != null && !rpcDo.isEmpty()) {
                    list = new ArrayList<>(rpcDo.size());
                    for (AliasModel model : rpcDo) {
                        if (model != null) {
                            list.add(UserImpl.fromAliasModel(model));
                        }
                    }
                }
                return list;
            }
        };
        TraceLog.logTrace(handler.getMid(), "[TAG] getAlias rpc", "[Rpc] getAlias");
        AliasIService service = ServiceFactory.get(AliasIService.class);
        service.queryAll(handler);
    }
}
