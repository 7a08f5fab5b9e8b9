/*
 * Stand-in for the TBS user-tracking class of an outside analytics SDK (not to be had): it uploads
 * nothing and keeps each call, as a line "kind values...", in RECORDED for a run to read.
 */
package com.taobao.statistic;

import android.app.Application;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TBS {

    public static final List<String> RECORDED = new CopyOnWriteArrayList<String>();

    static void record(String kind, Object... values) {
        RECORDED.add(kind + " " + Arrays.deepToString(values));
    }

    public static void setEnvironment(Application application) {
        record("environment", application.getPackageName());
    }

    public static void turnDebug() {
        record("debug");
    }

    public static void setChannel(String channel) {
        record("channel", channel);
    }

    public static void setKey(String appKey, String appSecret) {
        record("key", appKey);
    }

    public static void turnOnSecuritySDKSupport() {
        record("security");
    }

    public static void init() {
        record("init");
    }

    public static void uninit() {
        record("uninit");
    }

    public static void updateUserAccount(String account) {
        record("account", account);
    }

    public static void userRegister(String user) {
        record("register", user);
    }

    public static class Adv {
        public static void enter(String page, String... args) {
            record("enter", page, args);
        }

        public static void leave(String page, String... args) {
            record("leave", page, args);
        }

        public static void ctrlClicked(CT type, String name, String... args) {
            record("click", type, name, args);
        }

        public static void forceUpload() {
            record("upload");
        }
    }

    public static class Page {
        public static void itemSelected(CT type, String name, int position) {
            record("selected", type, name, position);
        }
    }

    public static class Ext {
        public static void commitEvent(int eventId, Object arg1, Object arg2) {
            record("event", eventId, arg1, arg2);
        }

        public static void commitEvent(String page, int eventId, Object arg1, Object arg2, Object arg3, String... args) {
            record("event", page, eventId, arg1, arg2, arg3, args);
        }
    }

    public static class CrashHandler {
        public static void disableEffect() {
            record("crash.disableEffect");
        }

        public static void setSubmitToSystemFlag() {
            record("crash.submitToSystem");
        }

        public static void turnOff() {
            record("crash.off");
        }
    }
}
