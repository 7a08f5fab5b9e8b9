/*
 * Declares registration points for event monitors, global and local broadcast receivers, handlers
 * and callbacks. Most of them take an Activity as a scope next to the object being registered, and
 * newHandler also takes the Looper for the new Handler.
 */
package com.alibaba.doraemon.eventbus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.wukong.im.EventMonitor;

public interface EventButler {
    public static final String EVENTBUTLER_ARTIFACT = "EVENTBUTLER";

    void registerEventMonitor(EventMonitor eventMonitor);

    void unregisterEventMonitor(EventMonitor eventMonitor);

    void registerReceiver(BroadcastReceiver receiver, Activity scopeActivity, IntentFilter filter);

    void registerLocalReceiver(BroadcastReceiver receiver, Activity scopeActivity, IntentFilter filter);

    Handler newHandler(Handler.Callback callback, Activity scopeActivity, Looper looper);

    <T> T newCallback(Object object, Class<T> listenerClz, Activity scopeActivity);
}
