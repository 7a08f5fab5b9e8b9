/*
 * Looks up the ConnectivityManager and returns the active network's type name. It falls back to
 * "none" when the service or the active network is missing, or the network is not connected.
 */
package com.alibaba.doraemon.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * The active network's type name ("WIFI", "MOBILE", ...), or "none" without one.
     */
    public static String getNetInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getTypeName();
    }
}
