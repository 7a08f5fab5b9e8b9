/*
 * Swaps two internal fields of the app's LocalBroadcastManager through reflection so that a trace
 * id survives the hop from sender to receivers. The pending-broadcast list is replaced by a
 * PendingBroadcastList, which stamps each queued broadcast with the current trace id. The
 * manager's handler is replaced by a HandlerProxy, which runs the original handler and then
 * releases and clears that id. A reflection failure is only printed; if the second swap fails, the
 * first one stays in place.
 */
package com.alibaba.wukong.im;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.utils.ReflectUtils;

import java.util.ArrayList;

/**
 * Hook into Android local broadcast manager to add trace context
 */
public class BroadcastTraceHook {

    public static void install(Context context) {
        hookBroadcastManager(context);
    }

    private static void hookBroadcastManager(Context context) {
        try {
            // Entries already queued are copied into the new list so pending broadcasts are not
            // lost; ArrayList.addAll does not go through the overridden add, so these entries are
            // not stamped.
            ArrayList<?> mPendingBroadcasts = (ArrayList<?>) ReflectUtils.getProperty(
                    LocalBroadcastManager.getInstance(context), "mPendingBroadcasts");
            PendingBroadcastList mPendingBroadcastList = new PendingBroadcastList();
            mPendingBroadcastList.addAll(mPendingBroadcasts);
            ReflectUtils.setProperty(LocalBroadcastManager.getInstance(context),
                    "mPendingBroadcasts", mPendingBroadcastList);
            Handler mHandler = (Handler) ReflectUtils.getProperty(
                    LocalBroadcastManager.getInstance(context), "mHandler");
            // The proxy is built on the original handler's looper, so broadcasts are still
            // delivered on the same thread as before.
            HandlerProxy mHandlerProxy = new HandlerProxy(mHandler);
            ReflectUtils.setProperty(LocalBroadcastManager.getInstance(context), "mHandler",
                    mHandlerProxy);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the manager's real handler so each message is handed on unchanged, and trace cleanup
     * runs after the real handler returns.
     */
    static class HandlerProxy extends Handler {
        private Handler target;

        public HandlerProxy(Handler handler) {
            super(handler.getLooper());
            target = handler;
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (this) {
                if (target != null) {
                    // Outside debug mode, exceptions from receivers are printed and swallowed so
                    // the looper keeps running; in debug mode they propagate.
                    if (Doraemon.MODE_DEBUG != Doraemon.getRunningMode()) {
                        try {
                            target.dispatchMessage(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        target.dispatchMessage(msg);
                    }
                    // Code 1 is the message LocalBroadcastManager posts to deliver its pending
                    // broadcasts. After it runs, the id that ReceiversList.get made current gives
                    // back the transfer reference added in PendingBroadcastList.add, and the
                    // current id is cleared so it does not leak into later messages.
                    if (msg.what == 1) {
                        String curTraceId = TraceIdManager.getCurrentTraceId();
                        if (TextUtils.isEmpty(curTraceId) == false) {
                            TraceIdReference ref = TraceIdManager.getOrCreate(curTraceId, "h");
                            ref.removeTransferRef();
                            TraceIdManager.setCurrentTraceId(null);
                        }
                    }
                }
            }
        }
    }
}
