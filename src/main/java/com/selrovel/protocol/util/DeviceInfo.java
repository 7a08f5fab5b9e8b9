/*
 * Static helpers over an Android context given once to init: string values kept in the private
 * "lwp" SharedPreferences, a generated device ID, a user-agent string from Build fields, the
 * active network's state, and two byte helpers. Before init every read returns null or its default
 * and every write is dropped, since prefs is still null.
 */
package com.selrovel.protocol.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.selrovel.protocol.network.NetworkInfo;

import java.util.UUID;

/**
 * 设备信息与 lwp 的本地存储
 */
public class DeviceInfo {

    private static Context context;
    private static SharedPreferences prefs;

    public static synchronized void init(Context ctx) {
        // Keeps the application context when there is one, so a passed Activity is not held by a
        // static field.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        prefs = context.getSharedPreferences("lwp", Context.MODE_PRIVATE);
    }

    public static String getUid() {
        return getString("l_u");
    }

    public static String getUserAgent() {
        return "Android/" + Build.VERSION.RELEASE + " (" + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }

    /**
     * synchronized so two first callers cannot store different IDs; before init nothing is stored
     * and each call returns a fresh one.
     */
    public static synchronized String getDeviceId() {
        String did = getString("did");
        if (did == null) {
            did = UUID.randomUUID().toString().replace("-", "");
            putString("did", did);
        }
        return did;
    }

    @SuppressWarnings("deprecation")
    public static NetworkInfo.NetworkState getNetworkState(Context ctx) {
        // Null falls back to the init context; with neither, the state is NONE and unavailable.
        Context c = ctx == null ? context : ctx;
        android.net.NetworkInfo info = null;
        if (c != null) {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = cm == null ? null : cm.getActiveNetworkInfo();
        }
        NetworkInfo.NetworkType type = NetworkInfo.NetworkType.NONE;
        String name = null;
        if (info != null) {
            name = info.getExtraInfo();
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                type = NetworkInfo.NetworkType.WIFI;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                type = mobileType(info.getSubtype());
            } else {
                type = NetworkInfo.NetworkType.OTHER;
            }
        }
        NetworkInfo.NetworkState state = new NetworkInfo.NetworkState(type, name);
        // A network can be active without being connected, so availability also checks
        // isConnected.
        state.available = info != null && info.isConnected();
        return state;
    }

    private static NetworkInfo.NetworkType mobileType(int subtype) {
        // Only these four subtypes are 2G and only LTE is 4G; every other mobile subtype, unknown
        // ones included, counts as 3G.
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return NetworkInfo.NetworkType._2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkInfo.NetworkType._4G;
            default:
                return NetworkInfo.NetworkType._3G;
        }
    }

    public static void putString(String key, String value) {
        if (prefs != null) {
            // apply writes to disk in the background; the in-memory value is visible to getString
            // at once.
            prefs.edit().putString(key, value).apply();
        }
    }

    public static void saveValue(String key, String value) {
        putString(key, value);
    }

    public static String getString(String key) {
        return prefs == null ? null : prefs.getString(key, null);
    }

    /**
     * Values are stored as strings; absent or unparsable ones give 0.
     */
    public static long getLong(String key) {
        try {
            String value = getString(key);
            return value == null ? 0L : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Same parsing, with the caller's default in place of 0.
     */
    public static int getInt(String key, int defaultValue) {
        try {
            String value = getString(key);
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** 低 2 字节，MessageID 用 2 个随机字节加上它组成 4 字节 */
    public static byte[] intToBytes(int value) {
        // Example: 0x12345 gives {0x23, 0x45}; higher bits are dropped.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // & 0xff keeps negative bytes to two digits: (byte) -1 prints ff.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
