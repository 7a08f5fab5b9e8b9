/*
 * A static registry that passes the two too-long sync events to every registered
 * SyncEventListener. add ignores null and listeners already present, and copy-on-write storage
 * lets events fire while listeners are added or removed on other threads.
 */
package com.alibaba.wukong.auth;

import com.alibaba.wukong.sync.SyncEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners told when the server's data sync falls too far behind to be sent as differences.
 */
public class SyncListenerRegistry {

    private static final List<SyncEventListener> sListeners = new CopyOnWriteArrayList<SyncEventListener>();

    private SyncListenerRegistry() {
    }

    public static void addListener(SyncEventListener listener) {
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void removeListener(SyncEventListener listener) {
        sListeners.remove(listener);
    }

    public static void onTooLong() {
        // Listeners are called on the caller's thread, in the order they registered.
        for (SyncEventListener l : sListeners) {
            l.onTooLong();
        }
    }

    public static void onTooLong2() {
        for (SyncEventListener l : sListeners) {
            l.onTooLong2();
        }
    }
}
