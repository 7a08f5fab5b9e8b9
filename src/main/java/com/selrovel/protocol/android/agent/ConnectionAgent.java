package com.selrovel.protocol.android.agent;

import com.selrovel.protocol.android.NetworkListener;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

public interface ConnectionAgent {

    /**
     * 发送请求
     * @param request Request 请求
     */
    void send(Request request);

    /**
     * 登出
     */
    void logout();

    /**
     * 刷新缓存请求头
     */
    void refreshCacheHeader();

    /**
     * 断开所有链接
     */
    void disconnect();

    /**
     * 改变token
     * @param token
     */
    void changeToken(String token, Reply<Response> callback);

    /**
     * 释放资源
     */
    void release();

    /**
     * 设置网络状态监听器
     * @param listener
     */
    void setNetworkListener(NetworkListener listener);

    /**
     * 同步缓存请求头
     */
    void syncCacheHeader();


}
