/*
 * Static helpers over Context, PackageManager, Build and StatFs for the app version, package name,
 * manifest meta-data, API-level checks and free internal storage. The package lookups catch and
 * print failures, returning an empty string or null instead of throwing.
 */
package com.alibaba.wukong.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;

/**
 * 提供一些Android的通用功能
 */
public class AndroidTools {

    /**
     * Caches the version name for the process; it stays empty after a failed lookup, so the next
     * call tries again.
     */
    private static String mVersion = "";

    /**
     * 获取应用程序版本号
     *
     * @param context The Context
     * @return The Application's version name
     */
    public static String getVersionName(Context context) {
        if (!TextUtils.isEmpty(mVersion)) {
            return mVersion;
        }
        try {
            mVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mVersion;
    }

    /**
     * 获取应用程序包名
     *
     * @param context The Context
     * @return The Application's package name
     */
    public static String getPackageName(Context context) {
        String pkgName = "";
        try {
            pkgName = context.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pkgName;
    }

    /**
     * 获取在AndroidManifest.xml内加入的meta-data
     *
     * @param context The Context
     * @param name    The name to find
     * @return The content
     */
    public static String getMetaData(Context context, String name) {
        String msg = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            // An app with no manifest meta-data has a null metaData bundle; the resulting
            // exception is caught and null is returned, just as for a missing name.
            msg = bundle.getString(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * 比较手机的 api 版本
     *
     * @param apiLevel The target api level
     * @return true if compatible, false otherwise
     */
    public static boolean isCompatibleApiLevel(int apiLevel) {
        // True when the device level equals or exceeds the target; for example, SDK_INT 18 against
        // 18 counts as compatible.
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getAvailableInternalSize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long availableBytes;
        // Below API 18 the byte count is the block count times the block size, computed in long so
        // it cannot overflow int: 1,000,000 blocks of 4096 bytes gives 4,096,000,000.
        if (isCompatibleApiLevel(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            availableBytes = stat.getAvailableBytes();
        } else {
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            availableBytes = availableBlocks * blockSize;
        }

        return availableBytes;
    }
}
