/*
 * Derives a per-device database password by joining the model, CPU ABI, board, hardware and device
 * strings with "/", hashing them with MD5 and rendering the digest as lowercase hex. The same
 * build values always give the same key.
 */
package com.alibaba.bee;

import android.annotation.TargetApi;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceCipherGenerator implements CipherGenerator {


    @Override
    public String generate() {
        return computeCipherKey();
    }

    private static String computeCipherKey() {
        String fingerprint = buildDeviceFingerprint();
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(fingerprint.getBytes());
            return toHex(digester.digest());
        } catch (NoSuchAlgorithmException e) {
        }
        return "";
    }

    @TargetApi(8)
    private static String buildDeviceFingerprint() {

        StringBuilder sb = new StringBuilder();
        sb.append(Build.MODEL).append("/")
                .append(Build.CPU_ABI).append("/")
                .append(Build.BOARD).append("/")
                .append(Build.HARDWARE).append("/")
                .append(Build.DEVICE);
        return sb.toString();
    }

    private static String toHex(byte[] b) {
        if (b == null || b.length <= 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte i : b) {
            // 转换为16进制
            int v = i & 0xFF;
            // Pads values below 16 to two digits: 0x0A becomes "0a", and a byte of -1 masks to 255
            // and becomes "ff". A 16-byte MD5 digest therefore always gives 32 characters.
            if (v < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

}
