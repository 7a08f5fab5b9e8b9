/*
 * Implements the user service: each update and lookup starts an RpcTask on the ImContext executor;
 * the other public methods delegate elsewhere. Almost every method first checks its arguments,
 * reporting failures with code "101002", and then calls RequestUtils.checkLogin. In the task,
 * onExecuteRpc either answers from the user cache through CallbackUtils.onSuccess or builds a
 * ProfileModel or AliasModel and calls the user RPC with rpcHandler. processResult then receives
 * the RpcResult and, on success, writes the change into the user cache, sometimes replacing the
 * result with the user reread from the cache. UserSyncListener responds to a sync event by
 * refetching remarks.
 */
package com.alibaba.wukong.im;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.idl.user.models.AliasModel;
import com.alibaba.wukong.idl.user.models.ProfileModel;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.utils.Utils;
import com.alibaba.wukong.sync.SyncEventListener;
import com.selrovel.protocol.media.MediaIdEncodingException;
import com.selrovel.protocol.media.MediaIdManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserServiceImpl implements UserService {
    /**
     * Holder-class idiom: the JVM creates INSTANCE when getService first touches InstanceHolder,
     * and class initialization makes that one-time creation thread-safe without locking.
     */
    static class InstanceHolder {
        public static UserServiceImpl INSTANCE = new UserServiceImpl();
    }

    /**
     * The private constructor leaves getService as the only way to reach the shared instance.
     */
    private UserServiceImpl() {}

    /**
     * Returns the single holder instance, typed as the UserService interface.
     */
    public static UserService getService() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Rejects an empty avatar before the login check, so a bad argument is reported as "101002"
     * even when no user is logged in. The model is created outside the task so that onExecuteRpc
     * and processResult share it. That is why processResult caches model.avatar: for a local file
     * this is the HTTP URL derived from the upload, not the local path the caller passed.
     * model.openId is the uid read at call time.
     */
    @Override
    public void updateAvatar(final Callback<Void> callback, final String avatar) {
        if (TextUtils.isEmpty(avatar)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid avatar");
            return;
        }

        // A false result ends the call here; the caller's callback is handed to checkLogin, so any
        // not-logged-in report goes through it.
        if (!RequestUtils.checkLogin(callback)) {
            return;
        }

        final ProfileModel model = new ProfileModel();
        model.openId = ImContext.getInstance().getUid();
        // The same constructor shape, with the caller's callback, true and the shared executor, is
        // used by every task in this class.
        new RpcTask<Void, Void>(callback, true,  ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void params, final Callback<Void> rpcHandler) {
                // A local path must be uploaded first and its media id turned into a URL. Any
                // other string is sent to the profile RPC unchanged.
                if (Utils.isLocalUrl(avatar)) {
                    MediaUploader.getInstance().upload(avatar, new UploadListener() {
                        @Override
                        public void onProgress(String localUrl, int size, int total, final int progress) {
                            if (callback != null) {
                                CallbackUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onProgress(null, progress);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFinished(String requestId, String mediaId) {
                            try {
                                model.avatar = MediaIdManager.transferToHttpUrl(mediaId);
                                IMModule.getInstance().getUserRpc().updateProfile(model, rpcHandler);
                            } catch (MediaIdEncodingException e) {
                                Log.e("UserService", "Transfer mediaid to url failed");
                                e.printStackTrace();
                                rpcHandler.onException("101005", "Transfer mediaid to url failed");
                            }
                        }

                        @Override
                        public void onError(String mediaId, int errorCode, String desc) {
                            CallbackUtils.onException(callback, "101005", desc);
                        }
                    });
                } else {
                    // A non-local avatar is taken to be a usable URL already and is stored in the
                    // model as is.
                    model.avatar = avatar;
                    IMModule.getInstance().getUserRpc().updateProfile(model, rpcHandler);
                }
            }

            @Override
            public RpcResult processResult(RpcResult rpcResult) {
                if (rpcResult.mIsSuccess) {
                    IMModule.getInstance().getUserCache().setAvatar(model.openId, model.avatar);
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Same shape as updateAvatar, with no upload step. Here the model is built inside
     * onExecuteRpc, so only nick is set and every other ProfileModel field keeps its default.
     */
    @Override
    public void updateNickname(final Callback<Void> callback, final String nickName) {
        if (TextUtils.isEmpty(nickName)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid nickname");
            return;
        }

        if (!RequestUtils.checkLogin(callback)) {
            return;
        }

        new RpcTask<Void, Void>(callback, true,  ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void params, final Callback<Void> rpcHandler) {
                final ProfileModel model = new ProfileModel();
                model.openId = ImContext.getInstance().getUid();
                model.nick = nickName;

                IMModule.getInstance().getUserRpc().updateProfile(model, rpcHandler);
            }

            @Override
            public RpcResult processResult(RpcResult rpcResult) {
                // On success the nickname is written to two places: the user cache and
                // AuthService. This keeps the name held for the login in step with the cached
                // profile. The uid is read again at this point rather than captured.
                if (rpcResult.mIsSuccess) {
                    IMModule.getInstance().getUserCache().setNickname(
                            ImContext.getInstance().getUid(), nickName);
                    AuthService.getInstance().setNickname(nickName);
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Sends a model carrying only openId and remark. An empty remark is rejected, so this method
     * cannot blank the remark.
     */
    @Override
    public void updateRemark(final Callback<Void> callback, final String remark) {
        if (TextUtils.isEmpty(remark)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid remark");
            return;
        }

        if (!RequestUtils.checkLogin(callback)) {
            return;
        }

        new RpcTask<Void, Void>(callback, true,  ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void params, final Callback<Void> rpcHandler) {
                final ProfileModel model = new ProfileModel();
                model.openId = ImContext.getInstance().getUid();
                model.remark = remark;

                IMModule.getInstance().getUserRpc().updateProfile(model, rpcHandler);
            }

            @Override
            public RpcResult processResult(RpcResult rpcResult) {
                // The cache is touched only after the server accepts the change, so a failed RPC
                // leaves the old remark cached.
                if (rpcResult.mIsSuccess) {
                    IMModule.getInstance().getUserCache().setRemark(ImContext.getInstance().getUid(), remark);
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Both key and value must be non-empty. The server receives the whole merged extension map as
     * JSON, not just the changed pair. For example, stored {"a":"1"} plus key "b", value "2" sends
     * a JSON object holding both a and b.
     */
    @Override
    public void updateExtension(final Callback<Void> callback, final String key, final String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR param is null");
            return;
        }

        if (!RequestUtils.checkLogin(callback)) {
            return;
        }

        new RpcTask<Void, Void>(callback, true, ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void params, Callback<Void> rpcHandler) {
                // A fresh map is filled from the cached user, so the later put never mutates the
                // cached user's own extension map.
                Map<String, String> ext = new HashMap<String, String>();

                // When the user is not cached, or has no extension, only the new pair is sent, and
                // any extension stored only on the server is not merged in.
                UserImpl user = IMModule.getInstance().getUserCache().getUser(ImContext.getInstance().getUid());
                if (user != null && user.mExtension != null) {
                    ext.putAll(user.mExtension);
                }
                // the new value overrides the stored one
                ext.put(key, value);

                ProfileModel model = new ProfileModel();
                model.openId = ImContext.getInstance().getUid();
                // The size limit below is measured on this serialized string, so key names,
                // quoting and separators all count toward it.
                model.extension = Utils.toJson(ext);

                // A JSON string longer than 4098 characters is reported as "101002" through
                // rpcHandler, and no RPC is made. At exactly 4098 the request is still sent.
                if (model.extension.length() > 4098) {
                    rpcHandler.onException("101002", "PARAMETER_ERR extension out of size!");
                } else {
                    IMModule.getInstance().getUserRpc().updateProfile(model, rpcHandler);
                }
            }

            @Override
            public RpcResult processResult(RpcResult rpcResult) {
                if (rpcResult.mIsSuccess) {
                    // Only the single key and value are written to the cache; the merged map built
                    // above is not reused here.
                    IMModule.getInstance().getUserCache().setExtension(ImContext.getInstance().getUid(), key, value);
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Map version of updateExtension. A null or empty map is rejected. Entries are merged over the
     * cached extension exactly as in the single-key version, and the same 4098-character limit
     * applies.
     */
    @Override
    public void updateExtension(final Callback<Void> callback, final Map<String, String> extension) {
        if (extension == null || extension.isEmpty()) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid param");
            return;
        }

        if (!RequestUtils.checkLogin(callback)) {
            return;
        }

        new RpcTask<Void, Void>(callback, true, ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void params, Callback<Void> rpcHandler) {
                Map<String, String> ext = new HashMap<String, String>();

                UserImpl user = IMModule.getInstance().getUserCache().getUser(ImContext.getInstance().getUid());
                if (user != null && user.mExtension != null) {
                    ext.putAll(user.mExtension);
                }
                // the new values override the stored ones
                ext.putAll(extension);

                ProfileModel model = new ProfileModel();
                model.openId = ImContext.getInstance().getUid();
                model.extension = Utils.toJson(ext);

                if (model.extension.length() > 4098) {
                    rpcHandler.onException("101002", "PARAMETER_ERR extension out of size!");
                } else {
                    IMModule.getInstance().getUserRpc().updateProfile(model, rpcHandler);
                }
            }

            @Override
            public RpcResult processResult(RpcResult rpcResult) {
                if (rpcResult.mIsSuccess) {
                    // The cache receives only the caller's map, not the merged one. How
                    // setExtensionMap combines it with stored entries is left to the cache.
                    IMModule.getInstance().getUserCache().setExtensionMap(ImContext.getInstance().getUid(), extension);
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Fails only when both values are empty, so either one may be empty or null. That value is
     * still copied into the model and passed to the cache setters on success. Unlike updateAvatar,
     * a local avatar path is not uploaded.
     */
    @Override
    public void updateNickAndAvatar(final Callback<Void> callback, final String nickname, final String avatar) {
        if (TextUtils.isEmpty(nickname) && TextUtils.isEmpty(avatar)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR params are null");
            return;
        }

        if (!RequestUtils.checkLogin(callback)) {
            return;
        }

        new RpcTask<Void, Void>(callback, true, ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void params, Callback<Void> rpcHandler) {
                ProfileModel model = new ProfileModel();
                model.openId = ImContext.getInstance().getUid();
                model.nick = nickname;
                model.avatar = avatar;

                IMModule.getInstance().getUserRpc().updateProfile(model, rpcHandler);
            }

            @Override
            public RpcResult processResult(RpcResult rpcResult) {
                if (rpcResult.mIsSuccess) {
                    IMModule.getInstance().getUserCache().setNickname(ImContext.getInstance().getUid(), nickname);
                    IMModule.getInstance().getUserCache().setAvatar(ImContext.getInstance().getUid(), avatar);
                }

                return rpcResult;
            }
        }.start();
    }

    /**
     * Partial profile update with no argument check beyond login. A null argument leaves that
     * model field unset, so only the non-null values are placed in the request.
     */
    @Override
    public void updateProfile(final Callback<Void> callback, final User.Gender gender, final Long birthday,
            final String nickname, final String remark, final String city) {
        if (!RequestUtils.checkLogin(callback)) {
            return;
        }

        new RpcTask<Void, Void>(callback, true, ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void params, Callback<Void> rpcHandler) {
                final ProfileModel model = new ProfileModel();
                model.openId = ImContext.getInstance().getUid();

                if (gender != null) {
                    // The enum is converted to its wire value with typeValue before it is placed
                    // in the model.
                    model.gender = gender.typeValue();
                }

                if (birthday != null) {
                    model.dob = birthday;
                }

                if (nickname != null) {
                    model.nick = nickname;
                }

                if (remark != null) {
                    model.remark = remark;
                }

                if (city != null) {
                    model.city = city;
                }

                IMModule.getInstance().getUserRpc().updateProfile(model, rpcHandler);
            }

            @Override
            public RpcResult processResult(RpcResult rpcResult) {
                if (rpcResult.mIsSuccess) {
                    // All five arguments, nulls included, are handed to setProfile; how the cache
                    // treats a null field is up to setProfile.
                    IMModule.getInstance().getUserCache().setProfile(ImContext.getInstance().getUid(),
                            gender, birthday, nickname, remark, city);
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Looks up one user, cache first. A null, zero or negative openId is rejected. The RPC runs
     * only when profiles are enabled and the cached copy is missing or has version 0 or less.
     */
    @Override
    public void getUser(final Callback<User> callback, final Long openId) {
        if (openId == null || openId <= 0) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid openId");
            return;
        }

        if (!RequestUtils.checkLogin(callback)) {
            return;
        }

        new RpcTask<Void, UserImpl>(callback, true, ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void params, final Callback<UserImpl> rpcHandler) {
                // trace starts as null so that the finally block can always call closeTrace, even
                // if beginTrace itself throws.
                TraceWrapper trace = null;
                try {
                    trace = TraceLog.beginTrace("[TAG] getUser onExecuteRpc");
                    UserImpl user = IMModule.getInstance().getUserCache().getUser(openId);
                    // When IMConstants.USER_AVAILABLE is false, the cached user is returned as is,
                    // possibly null, and the server is never asked.
                    if (!IMConstants.USER_AVAILABLE) {//if profile is not allowed then return to client
                        trace.info("[API] return from local without profile");
                        // Local answers call the caller's callback directly and skip rpcHandler.
                        CallbackUtils.onSuccess(callback, user);
                        return;
                    }
                    // A version above zero is the test for a cached user that already holds a
                    // loaded profile. Version 0 forces a fetch.
                    if (user != null && user.version() > 0) {
                        trace.info("[API] return from local with profile");
                        CallbackUtils.onSuccess(callback, user);
                        return;
                    }
                    trace.info("[API] rpc get");
                    IMModule.getInstance().getUserRpc().getUser(openId, rpcHandler);
                } finally {
                    TraceLog.closeTrace(trace);
                }
            }

            @Override
            public RpcResult processResult(RpcResult rpcResult) {
                TraceWrapper trace = null;
                try {
                    trace = TraceLog.beginTrace("[TAG] getUser onAfterRpc");
                    if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                        // The fetched user is saved and then reread by openId, so the caller
                        // receives the cache's stored view rather than the raw RPC object.
                        IMModule.getInstance().getUserCache().saveUser(rpcResult.mRpcResult);
                        rpcResult.mRpcResult = IMModule.getInstance().getUserCache().getUser(openId);
                        trace.info("[API] rpc result:" + rpcResult.mRpcResult.alias());
                    }
                } finally {
                    TraceLog.closeTrace(trace);
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Batch lookup by openId that fetches only what the cache cannot supply. The caller's list is
     * copied so removals never touch it. users keeps the complete local entries, so processResult
     * can fall back to them. The caller's callback is wrapped in RequestUtils.ListCallback to
     * match the task's List<UserImpl> result type.
     */
    @Override
    public void listUsers(final Callback<List<User>> callback, List<Long> openIds) {
        if (openIds == null || openIds.isEmpty()) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR openIds is empty");
            return;
        }

        if (!RequestUtils.checkLogin(callback)) {
            return;
        }

        final List<Long> openIdsCopy = new ArrayList<Long>(openIds);
        final List<UserImpl> users = new ArrayList<UserImpl>();
        new RpcTask<Void, List<UserImpl>>(new RequestUtils.ListCallback<>(callback), true, ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void params, final Callback<List<UserImpl>> rpcHandler) {
                TraceWrapper trace = null;
                try {
                    trace = TraceLog.beginTrace("[TAG] listUsers onExecuteRpc");
                    List<UserImpl> localList = IMModule.getInstance().getUserCache().getUsers(openIdsCopy);
                    ArrayList<User> allLocalList = new ArrayList<User>();

                    // reqSize is taken before any removal, so the comparison below counts complete
                    // local users against the original request.
                    int reqSize = openIdsCopy.size();

                    // With profiles disabled, whatever the cache returned is handed back, and the
                    // RPC is skipped even if entries are missing.
                    if (!IMConstants.USER_AVAILABLE) {//if profile is not allowed then return to client
                        allLocalList.addAll(localList);

                        CallbackUtils.onSuccess(callback, allLocalList);
                        trace.info("[API] return local data without profile:openid size=" + reqSize + " data size=" + allLocalList.size());
                        return;
                    }

                    // Each complete cached user is kept and its id taken off the request copy. For
                    // example, with a request of [1, 2, 3] where 1 and 3 are cached at version
                    // above 0, users holds two entries and the copy becomes [2].
                    for (UserImpl user : localList) {
                        if (user != null && user.version() > 0) {
                            users.add(user);
                            // Removes by value, one occurrence per cached user, whether openId()
                            // returns a primitive long (boxed to Long) or a Long.
                            openIdsCopy.remove(user.openId());
                        }
                    }

                    // All requested users are complete in the cache, so the server is not
                    // contacted.
                    if (users.size() == reqSize) {
                        allLocalList.addAll(users);

                        CallbackUtils.onSuccess(callback, allLocalList);
                        trace.info("[API] return local data with profile:openid size=" + reqSize + " data size=" + allLocalList.size());
                        return;
                    }

                    trace.info("[API] rpc get");
                    // Only the ids still left in the copy are requested, [2] in the example above.
                    IMModule.getInstance().getUserRpc().getUserProfiles(openIdsCopy, rpcHandler);
                } finally {
                    TraceLog.closeTrace(trace);
                }
            }

            @Override
            public RpcResult processResult(RpcResult rpcResult) {
                TraceWrapper trace = null;
                try {
                    trace = TraceLog.beginTrace("[TAG] listUsers onAfterRpc");
                    if (rpcResult.mIsSuccess) {
                        // The fetched users are saved, and then the caller's original id list is
                        // reread from the cache. The result therefore covers both the local and
                        // the fetched users.
                        IMModule.getInstance().getUserCache().saveUsers(rpcResult.mRpcResult);
                        rpcResult.mRpcResult = IMModule.getInstance().getUserCache().getUsers(openIds);
                        trace.info("[API] rpc suc:" + rpcResult.mRpcResult.size());
                    } else {
                        // If the RPC fails but some complete users were found locally, the failure
                        // becomes a success with that partial list. With [1, 2, 3] and 1 and 3
                        // cached, the caller gets those two. With nothing found locally, the
                        // failure passes through unchanged.
                        trace.error("[API] rpc err.local size:" + users.size());
                        if (!users.isEmpty()) {
                            rpcResult.mIsSuccess = true;
                            rpcResult.mRpcResult = users;
                        }
                    }
                } finally {
                    TraceLog.closeTrace(trace);
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Looks up a user by mobile. Any cached match is returned without the version check that the
     * openId lookup uses. Otherwise the RPC result is saved and returned as received, without the
     * cache reread.
     */
    @Override
    public void getUser(final Callback<User> callback, final String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR invalid mobile");
            return;
        }

        if (!RequestUtils.checkLogin(callback)) {
            return;
        }

        new RpcTask<Void, UserImpl>(callback, true, ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void params, final Callback<UserImpl> rpcHandler) {
                UserImpl user = IMModule.getInstance().getUserCache().getUserByMobile(mobile);
                if (user != null) {
                    CallbackUtils.onSuccess(callback, user);
                } else {
                    IMModule.getInstance().getUserRpc().getUserByMobile(mobile, rpcHandler);
                }
            }

            @Override
            public RpcResult processResult(RpcResult rpcResult) {
                if (rpcResult.mIsSuccess && rpcResult.mRpcResult != null) {
                    IMModule.getInstance().getUserCache().saveUser(rpcResult.mRpcResult);
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Batch lookup by mobile. If the cache returns as many users as were requested, all of them
     * are returned locally. Otherwise the found users are kept, their mobiles are removed from the
     * copy, and only the rest are requested, with isCreateNew passed through to the RPC.
     */
    @Override
    public void listUsers(final Callback<List<User>> callback, List<String> mobiles, final boolean isCreateNew) {
        if (mobiles == null || mobiles.isEmpty()) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR mobiles is empty");
            return;
        }

        if (!RequestUtils.checkLogin(callback)) {
            return;
        }

        final List<String> mobilesCopy = new ArrayList<String>(mobiles);
        final List<UserImpl> users = new ArrayList<UserImpl>();
        new RpcTask<Void, List<UserImpl>>(new RequestUtils.ListCallback<>(callback), true, ImContext.getInstance().getExecutor()) {
            @Override
            public void onExecuteRpc(Void params, final Callback<List<UserImpl>> rpcHandler) {
                List<UserImpl> localList = IMModule.getInstance().getUserCache().getUsersByMobiles(mobilesCopy);
                // Only the count is compared here; there is no version check as in the openId
                // variant.
                if (localList != null && localList.size() == mobilesCopy.size()) {
                    ArrayList<User> allLocalList = new ArrayList<User>();
                    allLocalList.addAll(localList);

                    CallbackUtils.onSuccess(callback, allLocalList);
                } else {
                    if (localList != null) {
                        users.addAll(localList);
                        // Removal matches on each cached user's mobile(), so a cached user whose
                        // mobile differs from the requested string leaves that string in the
                        // request.
                        for (User user : localList) {
                            mobilesCopy.remove(user.mobile());
                        }
                    }
                    IMModule.getInstance().getUserRpc().listUsersByMobile(mobilesCopy, isCreateNew, rpcHandler);
                }
            }

            @Override
            public RpcResult processResult(RpcResult rpcResult) {
                if (rpcResult.mIsSuccess) {
                    IMModule.getInstance().getUserCache().saveUsers(rpcResult.mRpcResult);
                    // The local users are appended after the fetched ones in the RPC's own list,
                    // so fetched entries come first in the result.
                    rpcResult.mRpcResult.addAll(users);
                } else {
                    // As in the openId variant, a failed RPC with some local matches is turned
                    // into a success carrying only those.
                    if (!users.isEmpty()) {
                        rpcResult.mIsSuccess = true;
                        rpcResult.mRpcResult = users;
                    }
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Sets the caller's alias for another user. The outer trace covers only validation and task
     * start, because this method returns once start() is called; the task body opens its own
     * traces. openId must be positive and alias at most 256 characters. A null alias passes the
     * checks and is sent as null.
     */
    @Override
    public void updateAlias(final Callback<User> callback, final long openId, final String alias) {
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] uptAlias start");
            if (openId <= 0) {
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR unavailable openId");
                trace.error("[API] openId=" + openId);
                return;
            }

            if (alias != null && alias.length() > 256) {
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR alias too long");
                trace.error("[API] alias len=" + alias.length());
                return;
            }

            if (!RequestUtils.checkLogin(callback)) {
                return;
            }

            new RpcTask<Void, User>(callback, true, ImContext.getInstance().getExecutor()) {
                @Override
                public void onExecuteRpc(Void params, final Callback<User> rpcHandler) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceLog.beginTrace("[TAG] uptAlias onExecuteRpc");
                        User user = IMModule.getInstance().getUserCache().getUser(openId);
                        // If the cached alias already equals the requested one, with two nulls
                        // counting as equal, the cached user is returned and no RPC is made.
                        if (user != null && (
                                (alias != null && alias.equals(user.alias()))
                                        || (alias == null && user.alias() == null))) {
                            trace.info("[API] return from local");
                            CallbackUtils.onSuccess(callback, user);
                        } else {
                            AliasModel model = new AliasModel();
                            model.openId = openId;
                            model.alias = alias;
                            trace.info("[API] rpc upd");
                            // The model carries only openId and alias, and the value 1 selects
                            // this call's update; updateRemarkSound and updateRemarkExtension pass
                            // other values with other model fields.
                            IMModule.getInstance().getUserRpc().updateAlias(1, model, rpcHandler);
                        }
                    } finally {
                        TraceLog.closeTrace(trace);
                    }
                }

                @Override
                public RpcResult processResult(RpcResult rpcResult) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceLog.beginTrace("[TAG] uptAlias onAfterRpc");
                        if (rpcResult.mIsSuccess) {
                            User user = rpcResult.mRpcResult;
                            // The requested alias is cached together with the pinyin from the user
                            // the server returned. Only when setAlias reports true is the result
                            // replaced with the cached user; otherwise the server's user is passed
                            // through.
                            boolean ret = IMModule.getInstance().getUserCache().setAlias(openId, alias, user.aliasPinyin());
                            if (ret) {
                                rpcResult.mRpcResult = IMModule.getInstance().getUserCache().getUser(openId);
                                trace.info("[API] cache upd ok:" + rpcResult.mRpcResult.alias());
                            }
                        }
                    } finally {
                        TraceLog.closeTrace(trace);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    /**
     * Same flow as updateAlias, for remarkSound. The same 256-character limit applies, null is
     * allowed, and an unchanged cached value skips the RPC. The sound goes in the model's audio
     * field with the value 16, and the cache is updated without pinyin.
     */
    @Override
    public void updateRemarkSound(final Callback<User> callback,
                                  final long openId, final String remarkSound) {
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] updateRemarkSound start");
            if (openId <= 0) {
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR unavailable openId");
                trace.error("[API] openId=" + openId);
                return;
            }

            if (remarkSound != null && remarkSound.length() > 256) {
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR remarkSound too long");
                trace.error("[API] remarkSound len=" + remarkSound.length());
                return;
            }

            if (!RequestUtils.checkLogin(callback)) {
                return;
            }

            new RpcTask<Void, User>(callback, true, ImContext.getInstance().getExecutor()) {
                @Override
                public void onExecuteRpc(Void params, final Callback<User> rpcHandler) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceLog.beginTrace("[TAG] uptRemarkSound onExecuteRpc");
                        User user = IMModule.getInstance().getUserCache().getUser(openId);
                        if (user != null
                                && (
                                (remarkSound != null && remarkSound.equals(user.remarkSound()))
                                        || (remarkSound == null && user.remarkSound() == null))) {
                            trace.info("[API] return from local");
                            CallbackUtils.onSuccess(callback, user);
                        } else {
                            AliasModel model = new AliasModel();
                            model.openId = openId;
                            model.audio = remarkSound;
                            trace.info("[API] rpc upd");
                            IMModule.getInstance().getUserRpc().updateAlias(16, model, rpcHandler);
                        }
                    } finally {
                        TraceLog.closeTrace(trace);
                    }
                }

                @Override
                public RpcResult processResult(RpcResult rpcResult) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceLog.beginTrace("[TAG] uptRemarkSound onAfterRpc");
                        if (rpcResult.mIsSuccess) {
                            // A false return from setRemarkSound leaves the server's user as the
                            // result.
                            boolean ret = IMModule.getInstance().getUserCache().setRemarkSound(openId, remarkSound);
                            if (ret) {
                                rpcResult.mRpcResult = IMModule.getInstance().getUserCache().getUser(openId);
                                trace.info("[API] cache upd ok:" + rpcResult.mRpcResult.remarkSound());
                            }
                        }
                    } finally {
                        TraceLog.closeTrace(trace);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    /**
     * Sets one remark-extension entry for another user. openId must be positive and key non-empty,
     * but value may be null. The RPC is skipped only when the cached value for key is non-null and
     * equal to value, so a null value always goes to the server.
     */
    @Override
    public void updateRemarkExtension(final Callback<User> callback,
                                      final long openId, final String key, final String value) {
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] uptRemarkExtension start");
            if (openId <= 0 || TextUtils.isEmpty(key)) {
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR unavailable openId or key");
                trace.error("[API] openId=" + openId + " key=" + key);
                return;
            }

            if (!RequestUtils.checkLogin(callback)) {
                return;
            }

            new RpcTask<Void, User>(callback, true, ImContext.getInstance().getExecutor()) {
                @Override
                public void onExecuteRpc(Void params, final Callback<User> rpcHandler) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceLog.beginTrace("[TAG] uptRemarkExtension onExecuteRpc");
                        User user = IMModule.getInstance().getUserCache().getUser(openId);
                        if (user != null
                                && user.remarkExtension() != null
                                && user.remarkExtension().get(key) != null
                                && user.remarkExtension().get(key).equals(value)) {
                            trace.info("[API] return from local");
                            CallbackUtils.onSuccess(callback, user);
                        } else {
                            AliasModel model = new AliasModel();
                            model.openId = openId;
                            // The new model may not come with a map, so one is created before the
                            // single entry is added. Only this key is sent, not the rest of the
                            // cached remark extension.
                            if (model.extension == null) {
                                model.extension = new HashMap<String, String>();
                            }

                            model.extension.put(key, value);
                            trace.info("[API] rpc upd");
                            IMModule.getInstance().getUserRpc().updateAlias(256, model, rpcHandler);
                        }
                    } finally {
                        TraceLog.closeTrace(trace);
                    }
                }

                @Override
                public RpcResult processResult(RpcResult rpcResult) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceLog.beginTrace("[TAG] uptRemarkExtension onAfterRpc");
                        if (rpcResult.mIsSuccess) {
                            // Only the single key and value are written to the cache; the result
                            // is replaced with the cached user only when setRemarkExtension
                            // returns true.
                            boolean ret = IMModule.getInstance().getUserCache()
                                    .setRemarkExtension(openId, key, value);
                            if (ret) {
                                rpcResult.mRpcResult = IMModule.getInstance().getUserCache().getUser(openId);
                                trace.info("[API] cache upd ok:");
                            }
                        }
                    } finally {
                        TraceLog.closeTrace(trace);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    /**
     * Map variant. Only a null map is rejected, so an empty map still makes an RPC. There is no
     * cache comparison here; the server is always asked.
     */
    @Override
    public void updateRemarkExtension(final Callback<User> callback,
                                      final long openId, final Map<String, String> extension) {
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] uptRemarkExtension start");
            if (openId <= 0 || extension == null) {
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR unavailable openId or extension");
                trace.error("[API] openId=" + openId + " extension=" + extension);
                return;
            }

            if (!RequestUtils.checkLogin(callback)) {
                return;
            }

            new RpcTask<Void, User>(callback, true, ImContext.getInstance().getExecutor()) {
                @Override
                public void onExecuteRpc(Void params,
                                            final Callback<User> rpcHandler) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceLog.beginTrace("[TAG] uptRemarkExtension onExecuteRpc");

                        AliasModel model = new AliasModel();
                        model.openId = openId;
                        if (model.extension == null) {
                            model.extension = new HashMap<String, String>();
                        }

                        // The caller's entries are copied into the model's own map rather than
                        // handing over the caller's map.
                        model.extension.putAll(extension);
                        trace.info("[API] rpc upd");
                        IMModule.getInstance().getUserRpc()
                                .updateAlias(256, model, rpcHandler);
                    } finally {
                        TraceLog.closeTrace(trace);
                    }
                }

                @Override
                public RpcResult processResult(RpcResult rpcResult) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceLog.beginTrace("[TAG] uptRemarkExtension onAfterRpc");
                        if (rpcResult.mIsSuccess) {
                            // The caller's map is written to the cache via setRemarkExtensionMap,
                            // and the cached user is returned only if that reports true.
                            boolean ret = IMModule.getInstance().getUserCache()
                                    .setRemarkExtensionMap(openId, extension);
                            if (ret) {
                                rpcResult.mRpcResult = IMModule.getInstance().getUserCache().getUser(openId);
                                trace.info("[API] cache upd ok:");
                            }
                        }
                    } finally {
                        TraceLog.closeTrace(trace);
                    }
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    /**
     * Fetches all remark aliases from the server, with no cache shortcut. On success the result
     * becomes whatever updateAliases returns after applying the fetched list to the cache.
     */
    @Override
    public void fetchUsersRemark(final Callback<List<User>> callback) {
        TraceWrapper trace = null;
        try {
            trace = TraceLog.beginTrace("[TAG] fetch Alias start");
            trace.info("[API] fetch Alias start");

            if (!RequestUtils.checkLogin(callback)) {
                return;
            }

            new RpcTask<Void, List<User>>(callback, true,
                    ImContext.getInstance().getExecutor()) {
                @Override
                public void onExecuteRpc(Void params, final Callback<List<User>> rpcHandler) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceLog.beginTrace("[TAG] fetch Alias onExecuteRpc");
                        trace.info("[API] fetch Alias onExecuteRpc");
                        IMModule.getInstance().getUserRpc()
                                .fetchAliases(rpcHandler);
                    } finally {
                        TraceLog.closeTrace(trace);
                    }
                }

                @Override
                public RpcResult processResult(RpcResult rpcResult) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceLog.beginTrace("[TAG] fetch Alias onAfterRpc");
                        if (rpcResult.mIsSuccess) {
                            rpcResult.mRpcResult = IMModule.getInstance().getUserCache().updateAliases(rpcResult.mRpcResult);
                            // A null result is logged as size 0 rather than dereferenced.
                            trace.info("[API] fetch Alias result:" + (rpcResult.mRpcResult == null ? 0 : rpcResult.mRpcResult.size()));
                        }
                    } finally {
                        TraceLog.closeTrace(trace);
                    }

                    return rpcResult;
                }
            }.start();
        } finally {
            TraceLog.closeTrace(trace);
        }
    }

    /**
     * Delegates straight to UserConverter, without a login check or a task.
     */
    @Override
    public void updateUsers(Map<Long, Long> mapOpenIdAndTag) {
        UserConverter.updateUsers(mapOpenIdAndTag);
    }

    /**
     * Sync listener: onTooLong2 triggers a full remark fetch through the UserService registered
     * with IMEngine and logs success or failure, while onTooLong does nothing. Progress reports
     * are ignored.
     */
    public static class UserSyncListener implements SyncEventListener {
        @Override
        public void onTooLong2() {
            UserService userService = IMEngine.getIMService(UserService.class);
            userService.fetchUsersRemark(new Callback<List<User>>() {
                @Override
                public void onSuccess(List<User> data) {
                    TraceLog.logInfo("[PUSH] SyncEvent", "fetch suc in too long2");
                }

                @Override
                public void onException(String errorCode, String reason) {
                    TraceLog.logError("[PUSH] SyncEvent", "fetch fail in too long2");
                }

                @Override
                public void onProgress(List<User> data, int progress) {
                }
            });
        }

        @Override
        public void onTooLong() {

        }
    }

    /**
     * Listener registration is handled by UserEventDispatcher's static methods; this instance
     * keeps no listener list of its own.
     */
    @Override
    public void addUserListener(UserListener userListener) {
        UserEventDispatcher.addListener(userListener);
    }

    /**
     * Removal goes to the same dispatcher, so the listener passed must be the one that was added.
     */
    @Override
    public void removeUserListener(UserListener userListener) {
        UserEventDispatcher.removeListener(userListener);
    }
}
