/*
 * Delivers Callback results on the main thread. runOnUiThread runs a task at once when the caller
 * is already on the main looper, and otherwise posts it to a Handler bound to that looper.
 * onSuccess and onException do nothing for a null callback, and otherwise wrap the call in such a
 * task.
 */
package com.alibaba.wukong;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands results to an app's Callback on the main thread.
 */
public class CallbackUtils {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private CallbackUtils() {
    }

    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the callback runs before this method returns; from any other thread
        // it runs later, after messages posted earlier.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sMainHandler.post(runnable);
        }
    }

    public static <T> void onSuccess(final Callback<T> callback, final T data) {
        if (callback == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(data);
            }
        });
    }

    public static void onException(final Callback<?> callback, final String code, final String reason) {
        if (callback == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onException(code, reason);
            }
        });
    }
}
