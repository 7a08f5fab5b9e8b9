/*
 * Sends one cloud-setting update to the server through the CloudSettingIService client and
 * converts the server's Long reply into a CloudSettingImpl. The impl is rebuilt from the same
 * model that was sent, and its version is set from the reply. Updates to the locale module also
 * carry a "ua" request header with the user agent. One shared instance is created lazily by the
 * holder class.
 */
package com.alibaba.wukong.settings;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.base.RPCRequestHandler;
import com.alibaba.wukong.idl.setting.client.CloudSettingIService;
import com.alibaba.wukong.idl.setting.models.CloudSettingModel;
import com.alibaba.wukong.utils.Utils;
import com.selrovel.idl.client.RequestContext;
import com.selrovel.idl.client.RequestFilter;
import com.selrovel.idl.client.ServiceFactory;

public class CloudSettingRpc {

    /**
     * Holder idiom: the JVM creates sInstance only when getInstance first touches this class.
     */
    static class InstanceHolder {
        public static CloudSettingRpc sInstance = new CloudSettingRpc();

        private InstanceHolder() {
        }
    }

    public static CloudSettingRpc getInstance() {
        return  InstanceHolder.sInstance;
    }

    public void updateCloudSetting(final CloudSettingModel model, Callback<CloudSettingImpl> listener) {
        // A null model, which createModel returns when there is no auth info, is reported here as
        // PARAMETER_ERR rather than sent.
        if (model == null || TextUtils.isEmpty(model.moduleName) || TextUtils.isEmpty(model.key)) {
            if (listener != null) {
                listener.onException("101002", "PARAMETER_ERR" + "moduleName or key is null");
            }
            return;
        }

        RPCRequestHandler<Long, CloudSettingImpl> handler = new RPCRequestHandler<Long, CloudSettingImpl>(listener) {
            @Override
            public CloudSettingImpl convertDo(Long rpcDo) {
                // The reply only carries the new version, so the returned setting is rebuilt from
                // the request model and the version is set from the reply.
                CloudSettingImpl impl = CloudSettingImpl.fromModel(model);
                if (impl != null) {
                    impl.mVersion = Utils.longValue(rpcDo);
                }

                return impl;
            }
        };

        // add UserAgent is needed
        if (CloudSettingServiceImpl.CLOUD_MODULE_LOCALE.equals(model.moduleName)) {
            // The header is attached only for the locale module, before the request is sent.
            handler.addBeforeFiler(new RequestFilter() {
                @Override
                public void filter(RequestContext requestContext){
                    requestContext.getRequestBuilder().header("ua",
                            WKManager.getUserAgent(AuthService.getInstance().mContext));
                }
            });
        }

        CloudSettingIService cloudSettingService =
                ServiceFactory.get(CloudSettingIService.class);
        cloudSettingService.updateCloudSettings(model, handler);
    }
}
