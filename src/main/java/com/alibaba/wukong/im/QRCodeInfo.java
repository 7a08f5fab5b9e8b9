/*
 * CodeInfo holder for a QR code string and its expiry time. The deprecated getCode delegates to
 * getQRCode, so both return the same value.
 */
package com.alibaba.wukong.im;

public class QRCodeInfo implements CodeInfo {

    /** 二维码 */
    public String qrCode;

    /** 二维码失效时间 */
    public long expireTime;

    @Deprecated
    @Override
    public String getCode() {
        return getQRCode();
    }

    @Override
    public String getQRCode() {
        return qrCode;
    }

    @Override
    public long getExpires() {
        return expireTime;
    }

}
