/*
 * Holds the sni-to-public-key table that get looks up, plus a hex encoder for ids.
 */
package com.selrovel.protocol.util;

import java.util.Collections;
import java.util.Map;

/**
 * lws 握手用的公钥表（sni -> 公钥）
 */
public class PublicKeys {

    public static final Map<String, byte[]> KEYS = Collections.emptyMap();

    public static Map<String, byte[]> keys = KEYS;

    /**
     * Returns null when keys has been set to null or has no entry for sni.
     */
    public static byte[] get(String sni) {
        return keys == null ? null : keys.get(sni);
    }

    /**
     * Two lowercase hex digits per byte, so {0x0a, 0xff} gives "0aff".
     */
    public static String encodeId(byte[] id) {
        StringBuilder sb = new StringBuilder();
        if (id != null) {
            for (byte b : id) {
                sb.append(String.format("%02x", b & 0xff));
            }
        }
        return sb.toString();
    }
}
