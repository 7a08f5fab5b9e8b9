package com.alibaba.wukong.im;

/**
 * A conversation's QR code and when it expires.
 */
public interface CodeInfo {

    @Deprecated
    String getCode();

    String getQRCode();

    long getExpires();
}
