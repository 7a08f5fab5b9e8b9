/*
 * Header names used by upload requests and responses.
 */
package com.selrovel.protocol.upload;

/**
 * 上传请求/响应头
 */
public interface Constants {
    String UP_REQUEST = "up-req";
    String UP_RESPONSE = "up-resp";
    String UP_IP = "uip";
}
