/*
 * Static helpers for message digests, hex conversion, URL-encoding text as UTF-8, and unboxing
 * nullable wrappers to 0 or false.
 */
package com.alibaba.wukong.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public class Utils {
    public final static String ALGORITHM_MD5 = "MD5";

    /**
     * Digests a byte array and converts bytes to hex chars.
     *
     * @param data      byte array to digest
     * @param algorithm digest algorithm
     * @return digested bytes converted to hex string
     */
    public static String digestToHex(final byte[] data, final String algorithm) {
        // Null data yields null, because digest returns null and bytes2Hex passes null through.
        return bytes2Hex(digest(data, algorithm));
    }

    /**
     * Digests the byte array with given hash algorithm.
     *
     * @param data      byte array to digest
     * @param algorithm hash algorithm
     * @return digested bytes
     */
    public static byte[] digest(final byte[] data, final String algorithm) {
        if (data == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            return digest.digest(data);
        } catch (GeneralSecurityException ex) {
            // An algorithm name that is not available surfaces as an unchecked
            // IllegalStateException wrapping the security exception.
            throw new IllegalStateException("Security exception", ex);
        }
    }
    
    /**
     * byte[]转hex string
     *
     * @param bytes to be transformed
     * @return String
     */
    public static String bytes2Hex(final byte[] bytes) {
        if ((bytes == null) || (bytes.length <= 0)) {
            return null;
        }
        // Each byte becomes two hex characters, so the builder is sized at twice the byte count.
        final StringBuilder string = new StringBuilder(bytes.length << 1);
        for (byte b : bytes) {
            // Pads single-digit values so every byte takes two characters: byte 0x0A gives "0a",
            // and byte -1, masked to 255, gives "ff".
            if ((b & 0xff) < 0x10) {
                string.append(0);
            }
            string.append(Integer.toHexString(b & 0xFF));
        }
        return string.toString();
    }

    /**
     * Hex string to byte[]
     *
     * @param hexString data to be transformed
     * @return byte[]
     */
    public static byte[] hex2Bytes(final String hexString) {
        if ((hexString == null) || (hexString.length() <= 0)) {
            return null;
        }
        // An odd-length string drops its last character, so "abc" gives one byte from "ab". Each
        // pair is parsed as 0 to 255 and then narrowed, so "ff" becomes byte -1.
        final byte[] data = new byte[hexString.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = Integer.valueOf(hexString.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return data;
    }
   
    public static String utf8Encode(final String str) {
        if (null == str) {
            return null;
        }

        try {
            // Form encoding turns spaces into "+" and other characters into %XX escapes of their
            // UTF-8 bytes; if UTF-8 is unsupported, the input is returned unchanged.
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }
    
    /**
     * The MD5 of the string's UTF-8 bytes in lowercase hex, as SyncUtils.md5Hex gives it.
     */
    public static String md5(final String str) {
        return str == null ? null : digestToHex(str.getBytes(java.nio.charset.StandardCharsets.UTF_8), ALGORITHM_MD5);
    }

    /**
     * These three helpers map null to 0L, 0 and false respectively.
     */
    public static long longValue(Long l) {
        if (null != l) {
            return l.longValue();
        } else {
            return 0L;
        }
    }
    
    public static int intValue(Integer i) {
        if (null != i) {
            return i.intValue();
        } else {
            return 0;
        }
    }
    
    public static boolean booleanValue(Boolean b) {
        if (null != b) {
            return b.booleanValue();
        } else {
            return false;
        }
    }

    /** The value, or def when null (an absent field). */
    public static int intValue(Integer i, int def) {
        return null != i ? i.intValue() : def;
    }

    /**
     * A map as a JSON object of strings (keys such as open ids written as text); null for null.
     */
    public static String toJson(java.util.Map<?, ?> map) {
        if (map == null) {
            return null;
        }
        org.json.JSONObject o = new org.json.JSONObject();
        try {
            for (java.util.Map.Entry<?, ?> e : map.entrySet()) {
                o.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        } catch (org.json.JSONException e) {
            return null;
        }
        return o.toString();
    }

    public static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long toLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Adds the item at its place in the sorted list, after its equals. */
    public static <T extends Comparable<? super T>> void sortAdd(java.util.List<T> list, T item) {
        int i = list.size();
        while (i > 0 && list.get(i - 1).compareTo(item) > 0) {
            i--;
        }
        list.add(i, item);
    }

    /**
     * A JSON object of strings as a map; null for null, empty or malformed text.
     */
    public static java.util.Map<String, String> fromJson(String json) {
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            org.json.JSONObject obj = new org.json.JSONObject(json);
            java.util.Map<String, String> map = new java.util.HashMap<String, String>();
            java.util.Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, obj.isNull(key) ? null : obj.get(key).toString());
            }
            return map;
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    /**
     * Whether the URL names a file on this device (a path or file://) rather than a remote one.
     */
    public static boolean isLocalUrl(String url) {
        return url != null && (url.startsWith("/") || url.startsWith("file:"));
    }
}
