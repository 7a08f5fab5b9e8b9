package com.selrovel.protocol.android;

/**
 * 提供设备认证相关接口
 * 
 */
public interface DeviceListener {


    /**
     * 设备认证结果
     */
    static enum DeviceAuthResult {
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
     * lwp提供给上层一个app级别的权限基础
     * 
     * @return app密钥
     */
    String appSecret();

    /**
     * 设备认证的结果
     * 
     * @param result 设备认证结果
     */
    void deviceAuthResult(DeviceAuthResult result);

}
