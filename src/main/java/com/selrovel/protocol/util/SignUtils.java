/*
 * Computes a device authentication signature with the JDK Mac API and hex-encodes the digest.
 */
package com.selrovel.protocol.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignUtils {

    /** 设备认证签名：HmacSHA256(appSecret, appKey + did + timestamp) 的十六进制串 */
    public static String sign(String appSecret, String appKey, String did, long timestamp) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(appSecret.getBytes("UTF-8"), "HmacSHA256"));
        // The timestamp is appended as decimal digits with no separator, so appKey "k", did "d"
        // and timestamp 42 sign the text "kd42".
        byte[] digest = mac.doFinal((appKey + did + timestamp).getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        // The 32 digest bytes become 64 hex characters.
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
