package com.alibaba.doraemon.utils;

import android.os.Handler;
import android.os.Looper;

public class CallbackUtils {

    private static Handler sMainHandler;

    /**
     * Runs the runnable now on the main thread, or posts it there from another thread.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        synchronized (CallbackUtils.class) {
            if (sMainHandler == null) {
                sMainHandler = new Handler(Looper.getMainLooper());
            }
        }
        sMainHandler.post(runnable);
    }
}
