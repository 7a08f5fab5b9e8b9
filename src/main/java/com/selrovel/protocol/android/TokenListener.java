package com.selrovel.protocol.android;

import java.util.List;

/**
 * 提供认证相关接口
 * 
 *
 */
public interface TokenListener {
    
    /**
     * 认证结果
     */
    static enum AuthResult {
        /**
         * 认证成功
         */
        OK,
        /**
         * 服务器错误
         */
        SERVER_ERROR
    }

    /**
     * 需要重新获取token时的回调
     */
    void tokenRequired();

    /**
     * token是不合法的
     */
    void tokenInvalid();

    /**
     * 设备绑定的Token
     * @return token
     */
    String token();

    /**
     * token认证的结果
     *
     * @param result 认证结果
     */
    void tokenAuthResult(AuthResult result);

    /**
     * 认证token的地址
     *
     * @return 认证登录uri
     */
    String authUri();

    /**
     * 非安全路径
     * @return 非安全路径列表
     */
    List<String> noAuthUris();
}
