/*
 * Implements the cloud-setting API on top of a local store (CloudSettingPref) and the update RPC.
 * Writes run as ThreadTasks on the shared executor: they build a model from the latest auth info,
 * send it through CloudSettingRpc, and on success merge the returned setting locally and record
 * its version. Reads only query the local store and never go to the server. Built-in settings
 * reuse the same write and read paths with fixed module/key pairs. Listener registration is handed
 * to CloudSettingEventPoster.
 */
package com.alibaba.wukong.settings;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.base.ThreadTask;
import com.alibaba.wukong.idl.setting.models.CloudSettingModel;

import java.util.List;

/**
 * Callers reach it through getInstance; the singleton keeps no per-call state of its own.
 */
public class CloudSettingServiceImpl implements CloudSettingService {

    static class InstanceHolder {
        public static CloudSettingServiceImpl sInstance = new CloudSettingServiceImpl();

        private InstanceHolder() {
        }

    }

    public static CloudSettingServiceImpl getInstance() {
        return InstanceHolder.sInstance;
    }

    // 内置云设置的 module 和 key
    private final static String CLOUD_MODULE_XPN = "wk_xpn";
    private final static String CLOUD_KEY_XPN = "switch";
    /**
     * Package-visible because CloudSettingRpc checks it to decide whether to add the user-agent
     * header.
     */
    final static String CLOUD_MODULE_LOCALE = "wk_locale";
    private final static String CLOUD_KEY_LOCALE = "lang";

    @Override
    public void updateString(final String module, final String key,
                             final String value, CloudSetting.EffectScopeType effectScopeType,
                             final Callback<CloudSetting> callback) {
        // Modules whose name starts with "wk_" in any letter case are reserved for built-in
        // settings, so "WK_Foo" is rejected here. Built-in values can only be written through
        // updateWKSetting, which calls updateSetting directly and skips this check.
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)
                || effectScopeType == null || module.toLowerCase().startsWith("wk_")) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR");

            return;
        }

        // 将数据发送到服务端
        updateSetting(module, key, value, effectScopeType, callback);
    }

    /**
     * Shared by updateString and updateWKSetting; it validates nothing itself, so callers must
     * check their arguments first.
     */
    private void updateSetting(final String module, final String key, final String value,
                               final CloudSetting.EffectScopeType effectScopeType, Callback<CloudSetting> callback) {
        ThreadTask<Void, CloudSettingImpl> threadTask = new ThreadTask<Void, CloudSettingImpl>(callback,
                true, WKManager.getExecutor()) {
            @Override
            public void onExecuteRpc(Void aVoid, Callback<CloudSettingImpl> callback) {
                // If there is no auth info, createModel yields null and the RPC layer reports
                // PARAMETER_ERR to the callback.
                CloudSettingRpc.getInstance().updateCloudSetting(
                        createModel(module, key, value, effectScopeType), callback);
            }

            @Override
            public RPCResult onAfterRpc(RPCResult result) {
                // RPC 成功后合并到本地设置，并更新版本号
                if (result.mIsSuccess && result.mRpcResult != null) {
                    // The version is recorded only when merge reports success, so the stored
                    // version never moves ahead of data that failed to merge.
                    if (CloudSettingPref.getInstance().merge(result.mRpcResult)) {
                        CloudSettingPref.getInstance().updateVersion(result.mRpcResult.mVersion);
                    }
                }
                return result;
            }
        };
        threadTask.start();
    }

    @Override
    public void getString(final String module, final String key,
                          final Callback<String> callback) {
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(key)) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR");

            return;
        }

        getSetting(module, key, callback);
    }

    @Override
    public void getSettings(final String[] modules, final String[] keys,
                            final Callback<List<CloudSetting>> callback) {
        // Arrays are paired index by index, so unequal lengths are rejected; for example, 2
        // modules with 3 keys fails with PARAMETER_ERR.
        if (modules == null || keys == null || modules.length != keys.length) {
            CallbackUtils.onException(callback, "101002", "PARAMETER_ERR");

            return;
        }

        ThreadTask<Void, List<CloudSetting>> threadTask = new ThreadTask<Void, List<CloudSetting>>(callback,
                false, WKManager.getExecutor()) {
            @Override
            public void onExecuteRpc(Void aVoid, Callback<List<CloudSetting>> callback) {
                // Answered from the local store only; no RPC is made despite the onExecuteRpc
                // hook.
                List<CloudSetting> result =
                        CloudSettingPref.getInstance().querySettings(modules, keys);

                callback.onSuccess(result);
            }
        };
        threadTask.start();
    }

    private void getSetting(final String module, final String key, Callback<String> callback) {
        ThreadTask<Void, String> threadTask = new ThreadTask<Void, String>(callback, false, WKManager.getExecutor()) {
            @Override
            public void onExecuteRpc(Void aVoid, Callback<String> callback) {
                CloudSetting result = CloudSettingPref.getInstance().queryCloudSetting(module, key);
                // A missing setting is reported as success with a null value, not as an error.
                if (result != null) {
                    callback.onSuccess(result.getValue());
                } else {
                    callback.onSuccess(null);
                }
            }
        };
        threadTask.start();
    }

    @Override
    public void updateWKSetting(WKSettingType wkSetting, String value,
                                Callback<Void> callback) {
        switch (wkSetting) {
            case XPN:
                // 值不为0，统一更新到1
                value = "0".equals(value) ? "0" : "1";
                updateSetting(CLOUD_MODULE_XPN, CLOUD_KEY_XPN, value, CloudSetting.EffectScopeType.ALL,
                        wrapCallback(callback));
                break;
            case LOCALE:
                // The locale value is passed through unchanged and scoped to SERVER, unlike XPN,
                // which uses ALL.
                updateSetting(CLOUD_MODULE_LOCALE, CLOUD_KEY_LOCALE, value,
                        CloudSetting.EffectScopeType.SERVER, wrapCallback(callback));
                break;
            default:
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR");
                break;
        }
    }

    @Override
    public void getWKSetting(WKSettingType wkSetting, Callback<String> callback) {
        switch (wkSetting) {
            case XPN:
                getSetting(CLOUD_MODULE_XPN, CLOUD_KEY_XPN, callback);
                break;
            case LOCALE:
                getSetting(CLOUD_MODULE_LOCALE, CLOUD_KEY_LOCALE, callback);
                break;
            default:
                CallbackUtils.onException(callback, "101002", "PARAMETER_ERR");
                break;
        }
    }

    /**
     * Adapts a Void callback to the CloudSetting callback that updateSetting needs. On success the
     * setting is dropped and null is passed on; progress events are ignored; a null callback stays
     * null.
     */
    private Callback<CloudSetting> wrapCallback(final Callback<Void> callback) {
        if (callback == null) {
            return null;
        }
        return new Callback<CloudSetting> () {
            @Override
            public void onSuccess(CloudSetting data) {
                callback.onSuccess(null);
            }

            @Override
            public void onException(String code, String reason) {
                callback.onException(code, reason);
            }

            @Override
            public void onProgress(CloudSetting data, int progress) {

            }
        };
    }

    @Override
    public void addCloudSettingListener(final CloudSettingListener listener) {
        CloudSettingEventPoster.getInstance().registerListener(listener);
    }

    @Override
    public void removeCloudSettingListener(final CloudSettingListener listener) {
        CloudSettingEventPoster.getInstance().unregisterListener(listener);
    }

    /**
     * The domain and open id come from the latest auth info at the moment the task runs. A null
     * scope is encoded as UNKNOWN's value.
     */
    private CloudSettingModel createModel(String module, String key, String value,
                                                      CloudSetting.EffectScopeType effectScopeType) {
        AuthInfo authInfo = AuthService.getInstance().latestAuthInfo();
        if (authInfo == null) {
            return null;
        }

        CloudSettingModel model = new CloudSettingModel();
        model.domainId = authInfo.getDomain();
        model.openId = authInfo.getOpenId();
        model.moduleName = module;
        model.key = key;
        model.settingValue = value;
        model.effectScope = effectScopeType == null ? CloudSetting.EffectScopeType.UNKNOWN.toValue() :
                effectScopeType.toValue();

        return model;
    }

}
