/*
 * Static facade that forwards tracking calls (page enter and leave, clicks, item selection, custom
 * and page events, user account, upload) to the TBS and AppMonitor libraries. A static block
 * probes for both libraries. Each public method first checks utAvailable: if it is false, the
 * method throws for one specific package name, logs a warning for any other, and returns. A user
 * id stored by setUserId is added to the arguments of enter and leave reports. init configures TBS
 * and then AppMonitor, and in debug mode it switches StrictMode VM checks off during setup and
 * back on afterwards.
 */
package com.alibaba.wukong.im;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.mtl.appmonitor.AppMonitor;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

/**
 * ut上报statics代理
 */
public class UTAnalytics {

    /**
     * Read only on the unavailable path to compare the package name, so every method except init
     * needs setContext called first or that path throws NullPointerException.
     */
    private static Context sContext;
    public static boolean utAvailable = false;
    private static String userId = null;
    /**
     * Passed unchanged to AppMonitor.setStatisticsInterval in init; nothing else assigns it.
     */
    private static int statisticsInterval = 600;
    // UT is usable only when both TBS and AppMonitor are on the classpath
    static{
        try {
            // Class.forName throws when a class is absent, so either missing library lands in the
            // catch with utAvailable false.
            Class tbsClass = Class.forName("com.taobao.statistic.TBS");
            Class appmonitorClass = Class.forName("com.alibaba.mtl.appmonitor.AppMonitor");
            if(tbsClass!=null && appmonitorClass!=null){
                utAvailable = true;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            utAvailable = false;
        }
    }

    /**
     * 初始化
     */
    public static void setContext(Context context) {
        UTAnalytics.sContext = context;
    }


    /**
     * With a null arg and no user id, TBS receives an array holding a single null element.
     */
    public static void trackEnter(String app) {
        trackEnterWithArgs(app, null);
    }

    public static void trackEnterWithArgs(String app, String arg) {
        // without UT the main app fails hard, other apps only warn
        if(!utAvailable){
            if ("com.alibaba.android.rimet".equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }else{
                DoraemonLog.w("DoraemonUT", "please add UT module");
            }

            return;
        }
        try {
            // TextUtils.isEmpty treats both null and "" as no user. For userId "u1" and arg "x",
            // the single element is "userId=u1,x"; with an empty arg it is just "userId=u1".
            if (TextUtils.isEmpty(userId)) {
                TBS.Adv.enter(app, new String[]{arg});
            } else {
                String content = "userId=" + userId;
                if (!TextUtils.isEmpty(arg)) {
                    content = content + "," + arg;
                }
                TBS.Adv.enter(app, new String[]{content});
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void setUserId(String userId) {
        UTAnalytics.userId = userId;
    }

    public static String getUserId() {
        return UTAnalytics.userId;
    }

    public static void trackLeave(String app) {
        trackLeaveWithArgs(app, null);
    }

    /**
     * Mirrors trackEnterWithArgs, but reports through TBS.Adv.leave.
     */
    public static void trackLeaveWithArgs(String app, String arg) {
        if(!utAvailable){
            if ("com.alibaba.android.rimet".equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }else{
                DoraemonLog.w("DoraemonUT", "please add UT module");
            }

            return;
        }
        try {
            if (TextUtils.isEmpty(userId)) {
                TBS.Adv.leave(app, new String[]{arg});
            } else {
                String content = "userId=" + userId;
                if (!TextUtils.isEmpty(arg)) {
                    content = content + "," + arg;
                }
                TBS.Adv.leave(app, new String[]{content});
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }


    /**
     * Reported as a button control; args go through as given, and the user id is not added.
     */
    public static void trackClick(String name, String... args){
        if(!utAvailable){
            if ("com.alibaba.android.rimet".equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }else{
                DoraemonLog.w("DoraemonUT", "please add UT module");
            }
            return;
        }
        try {
            TBS.Adv.ctrlClicked(CT.Button, name, args);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Also reported with CT.Button, carrying the selected position.
     */
    public static void trackItemSelected(String name, int pos){
        if(!utAvailable){
            if ("com.alibaba.android.rimet".equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }else{
                DoraemonLog.w("DoraemonUT", "please add UT module");
            }
            return;
        }
        try {
            TBS.Page.itemSelected(CT.Button,name,pos);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * There is no try here, so anything TBS throws reaches the caller, unlike the track methods.
     */
    public static void commitEvent(int eventId, Object arg1, Object arg2) {
        if(!utAvailable){
            if ("com.alibaba.android.rimet".equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }else{
                DoraemonLog.w("DoraemonUT", "please add UT module");
            }
            return;
        }
        TBS.Ext.commitEvent(eventId, arg1, arg2);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void init(Application application, String channelID,int runMode, String appKey, String appSecret) {

        if(!utAvailable){
            if ("com.alibaba.android.rimet".equals(application.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }else{
                DoraemonLog.w("DoraemonUT", "please add UT module");
            }
            return;
        }
        try {
            try {
                // Replaces the VM policy with one that detects nothing, so library setup runs
                // without leak checks.
                if (Doraemon.MODE_DEBUG == Doraemon.getRunningMode()) {
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                }
                TBS.setEnvironment(application);
                TBS.CrashHandler.disableEffect();
                TBS.CrashHandler.setSubmitToSystemFlag();
                // Debug runs turn on TBS debug output and turn off its crash handler; release runs
                // switch off AppMonitor logging.
                if (runMode == Doraemon.MODE_DEBUG) {
                    TBS.turnDebug();
                    TBS.CrashHandler.turnOff();
                }
                TBS.setChannel(channelID);
                TBS.setKey(appKey, "123456");
                TBS.turnOnSecuritySDKSupport();
                TBS.init();
                AppMonitor.init(application);
                AppMonitor.setSampling(10000);
                AppMonitor.setStatisticsInterval(statisticsInterval);
                if (runMode == Doraemon.MODE_RELEASE) {
                    AppMonitor.enableLog(false);
                }

            } catch (Throwable e) {
                // Swallowing here lets the policy restore below still run after a failed setup.
                e.printStackTrace();
            }
        }catch (Throwable e){
            // If a throwable still escapes, leak detection is rebuilt before the throwable is
            // rethrown to the caller.
            if (Doraemon.MODE_DEBUG == Doraemon.getRunningMode()) {
                if(android.os.Build.VERSION.SDK_INT < 11){
                    StrictMode.setVmPolicy(
                            new StrictMode.VmPolicy.Builder()
                                    .detectLeakedSqlLiteObjects()
                                    .penaltyLog()
                                    .build());
                }else if(android.os.Build.VERSION.SDK_INT < 16){
                    StrictMode.setVmPolicy(
                            new StrictMode.VmPolicy.Builder()
                                    .detectLeakedSqlLiteObjects()
                                    .detectLeakedClosableObjects()
                                    .penaltyLog()
                                    .build());
                }else{
                    StrictMode.setVmPolicy(
                            new StrictMode.VmPolicy.Builder()
                                    .detectLeakedSqlLiteObjects()
                                    .detectLeakedClosableObjects()
                                    .detectLeakedRegistrationObjects()
                                    .penaltyLog()
                                    .build());
                }
            }

            throw e;
        }


        // restore leak detection in debug mode once UT is set up
        if (Doraemon.MODE_DEBUG == Doraemon.getRunningMode()) {
            // Checks depend on the API level: below 11 only SQLite leaks are detected, 11 to 15
            // add closable objects, and 16 and up add registration objects, all logged.
            if(android.os.Build.VERSION.SDK_INT < 11){
                StrictMode.setVmPolicy(
                        new StrictMode.VmPolicy.Builder()
                                .detectLeakedSqlLiteObjects()
                                .penaltyLog()
                                .build());
            }else if(android.os.Build.VERSION.SDK_INT < 16){
                StrictMode.setVmPolicy(
                        new StrictMode.VmPolicy.Builder()
                                .detectLeakedSqlLiteObjects()
                                .detectLeakedClosableObjects()
                                .penaltyLog()
                                .build());
            }else{
                StrictMode.setVmPolicy(
                        new StrictMode.VmPolicy.Builder()
                                .detectLeakedSqlLiteObjects()
                                .detectLeakedClosableObjects()
                                .detectLeakedRegistrationObjects()
                                .penaltyLog()
                                .build());
            }
        }
    }

    /**
     * Errors from TBS.uninit are printed and swallowed.
     */
    public static void uninit() {
        if(!utAvailable){
            if ("com.alibaba.android.rimet".equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }else{
                DoraemonLog.w("DoraemonUT", "please add UT module");
            }
            return;
        }
        try {
            TBS.uninit();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Null or empty accounts are skipped, and TBS errors propagate.
     */
    public static void setUserAccount(String account) {
        if(!utAvailable){
            if ("com.alibaba.android.rimet".equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }else{
                DoraemonLog.w("DoraemonUT", "please add UT module");
            }
            return;
        }
        if(!TextUtils.isEmpty(account))
            TBS.updateUserAccount(account);
    }

    /**
     * Same rules as setUserAccount, but registers the user with TBS.
     */
    public static void registerUser(String user){
        if(!utAvailable){
            if ("com.alibaba.android.rimet".equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }else{
                DoraemonLog.w("DoraemonUT", "please add UT module");
            }
            return;
        }
        if(!TextUtils.isEmpty(user))
            TBS.userRegister(user);
    }

    public static  void forceUpload(){
        if(!utAvailable){
            if ("com.alibaba.android.rimet".equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }else{
                DoraemonLog.w("DoraemonUT", "please add UT module");
            }
            return;
        }
        try {
            // Any failure is printed, so callers cannot tell whether the upload happened.
            TBS.Adv.forceUpload();
        } catch (Throwable e) {

            e.printStackTrace();
        }
    }


    /**
     * Passes the page name, event id, three values and extra strings straight to
     * TBS.Ext.commitEvent, and errors reach the caller.
     */
    public static void commitPageEventWithArgs(String pageName, int eventId, Object arg1, Object arg2,
                                            Object arg3, String...args) {

        if(!utAvailable){
            if ("com.alibaba.android.rimet".equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }else{
                DoraemonLog.w("DoraemonUT", "please add UT module");
            }
            return;
        }
        TBS.Ext.commitEvent(pageName, eventId, arg1, arg2, arg3, args);
    }

    public static void commitPageEvent(String pageName, int eventId, Object arg1, Object arg2,
                                              Object arg3) {
        if(!utAvailable){
            if ("com.alibaba.android.rimet".equals(sContext.getPackageName())) {
                throw new RuntimeException("please add UT module !");
            }else{
                DoraemonLog.w("DoraemonUT", "please add UT module");
            }
            return;
        }
        // Passes an empty array so the varargs are never null. The availability check in
        // commitPageEventWithArgs repeats the one above and always passes.
        commitPageEventWithArgs(pageName, eventId, arg1, arg2, arg3, new String[]{});
    }
}
