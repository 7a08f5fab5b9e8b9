/*
 * Static registry of status listeners that relays device-status lists and IM status changes to
 * every registered listener on the UI thread. Only IMListener objects that also implement
 * StatusNotifyListener are kept.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.CallbackUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatusDispatcher {

    private static final List<StatusNotifyListener> listeners = Collections
            .synchronizedList(new ArrayList<StatusNotifyListener>());

    private StatusDispatcher() {
    }

    public static synchronized void addListener(IMListener l) {
        // Other listener types are ignored without error; the same listener added twice is
        // notified twice.
        if (l != null && l instanceof StatusNotifyListener) {
            listeners.add((StatusNotifyListener) l);
        }
    }

    public static synchronized void removeListener(IMListener l) {
        if (l != null && l instanceof StatusNotifyListener) {
            // Removes one occurrence, so a listener added twice must be removed twice.
            listeners.remove(l);
        }
    }

    public static void onDeviceStatusReceived(final List<DeviceStatus> list) {
        // A null or empty list notifies nobody.
        if (list == null || list.isEmpty()) {
            return;
        }

        CallbackUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Iterates a snapshot, so listeners that add or remove themselves during the
                // callback do not disturb the loop.
                for (StatusNotifyListener l : new ArrayList<StatusNotifyListener>(listeners)) {
                    l.onDeviceStatusReceived(list);
                }
            }
        });
    }

    public static void onStatusChanged(final IMStatus status) {
        if (status != null) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (StatusNotifyListener l : new ArrayList<StatusNotifyListener>(listeners)) {
                        l.onStatusChanged(status);
                    }
                }
            });
        }
    }
}
