/*
 * Supplies the default configuration and callbacks for the lwp client: server addresses, auth path
 * and headers, public keys, cache headers, DNS, and which RPC and push paths need no ack.
 * Subclasses override what they need. Because the class is abstract and leaves tokenRequired,
 * tokenInvalid, tokenAuthResult and noAuthUris from TokenListener unimplemented, each subclass
 * must provide them. The optional Context is used only to read manifest meta-data, so vhost()
 * returns null when no Context was given.
 */
package com.selrovel.protocol.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.http.DNS;
import com.selrovel.protocol.util.StringUtils;
import com.selrovel.protocol.util.DeviceInfo;
import com.selrovel.protocol.util.PublicKeys;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class Extension implements DeviceListener, TokenListener {

    /**
     * Null when built with the no-arg constructor; getMetaData checks for this and returns null
     * instead of failing.
     */
    private Context context;

    public Extension() {
    }

    public Extension(Context context) {
        this.context = context;
    }

    /**
     * {@link #vipParams()}
     * {@link #vipServerUri()}
     * @return 静态serverUri
     */
    public URI fixedServerURI() {
        return null;
    }

    /**
     * {@link #vipParams()}
     * {@link #vipServerUri()}
     * @return 默认serverUri
     */
    public URI defaultServerURI() {
        return null;
    }

    /**
     * vip （ VIP Server ）对应的参数
     * @return 参数列表
     */
    public Map<String, String> vipParams() {
        return Collections.emptyMap();
    }

    /**
     * vip （ VIP Server ）的地址
     * {@link #defaultServerURI()}
     * {@link #fixedServerURI()}
     * @return 服务开放url
     */
    public URI vipServerUri() {
        // Builds the query tail from vipParams, skipping any key equal to uid ignoring case,
        // because uid always comes from DeviceInfo. For example, {region=a, UID=b} adds only
        // "region=a&", so the tail always ends in "&" when it is not empty.
        StringBuilder uriBuilder = new StringBuilder();
        if (vipParams() != null && !vipParams().isEmpty()) {
            for (Map.Entry<String, String> param : vipParams().entrySet()) {
                if (!"uid".equalsIgnoreCase(param.getKey())) {
                    uriBuilder.append(param.getKey()).append("=").append(param.getValue()).append("&");
                }
            }
        }
        // The uid is URL-encoded only when non-empty. If encoding throws, the raw value is kept.
        String uid = DeviceInfo.getUid();
        if (StringUtils.isNotEmpty(uid)) {
            try {
                uid = URLEncoder.encode(uid, "UTF-8");
            } catch (Exception ignore) {
                //ignore
            }
        }
        // A null vhost becomes an empty vhost= value. A null uid is formatted by String.format as
        // the text null.
        return URI.create(String.format("http://vip.example/lws?sdkver=%s&vhost=%s&os=android&uid=%s&%s", Config.VERSION, vhost() == null ? "" : vhost(), uid, uriBuilder.toString()));
    }

    /**
     * 认证token的地址
     *
     * @return token auth uri, there is default "/reg" path
     */
    public String authUri() {
        return "/reg";
    }

    /**
     * auth时需要发送的header
     *
     * @return 需要加到设备认证上的数据
     */
    public Map<String, String> authHeaders() {
        return Collections.emptyMap();
    }

    /**lwp.vhost
     *
     * 虚拟Host
     *
     * @return 虚拟Host
     */
    public String vhost() {
        // Reads the lwp.vhost entry from the application manifest meta-data. It returns null when
        // there is no Context, no meta-data bundle, or no such key.
        return getMetaData("lwp.vhost");
    }

    /**
     * 设备绑定的Token
     *
     * @return token
     */
    @Override
    public String token() {
        return null;
    }

    /**
     * lwp提供给上层一个app级别的权限基础
     *
     * @return app密钥
     */
    @Override
    public String appSecret() {
        return null;
    }

    /**
     * 设备认证的结果
     *
     * @param result 设备认证结果
     */
    @Override
    public void deviceAuthResult(DeviceAuthResult result) {
    }

    /**
     * 公钥id和对应的公钥数据
     *
     * @return 公钥id和对应的公钥数据
     */
    public Map<String, byte[]> pubkeys() {
        // Returns the PublicKeys.KEYS map itself, so a caller that changes it changes it for every
        // later caller.
        return PublicKeys.KEYS;
    }

    /**
     * 缓存头
     *
     * @return 缓存头列表
     */
    public Map<String, String> cacheHeaders() {
        return null;
    }

    /**
     * http请求使用的DNS
     *
     * @return DNS for http
     */
    public DNS getDNSForHttp() {
        return null;
    }

    /**
     * Looks up this app's own package with GET_META_DATA. A NameNotFoundException is swallowed,
     * and the result is then null.
     */
    private String getMetaData(String key) {
        String metaData = null;
        if (context == null) return metaData;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            if (bundle != null) {
                metaData = bundle.getString(key);
            }
        } catch (PackageManager.NameNotFoundException ignore) {
            //ignore
        }
        return metaData;
    }

    /**
     * 指定Rpc无ack的url
     * @return 无ack的uri的列表
     */
    public Map<String, Integer> noAckRpcUri() {
        // Builds a new mutable map on every call, so a subclass can call super and add entries
        // without touching shared state.
        Map<String, Integer> noAckUriMapping = new HashMap<String, Integer>();
        noAckUriMapping.put("/r/Typing/send", 1);
        return noAckUriMapping;
    }

    /**
     * 指定无ack的push
     * @return 无ack的push的列表
     */
    public Map<Integer, String> noAckPushUri() {
        // Keys here are ints and values are paths, the reverse of the layout that noAckRpcUri
        // uses.
        Map<Integer, String> noAckPushMapping = new HashMap<Integer, String>();
        noAckPushMapping.put(2, "/s/typing");
        return noAckPushMapping;
    }
}
