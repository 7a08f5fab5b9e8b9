/*
 * Keeps a process-wide list of CloudSettingListeners. When settings change, it hands the same list
 * of changed settings to each listener in one task run on the UI thread.
 */
package com.alibaba.wukong.settings;

import com.alibaba.wukong.CallbackUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered CloudSettingListeners of changed settings, on the UI thread.
 */
public class CloudSettingEventPoster {

    /**
     * Copy-on-write, so the UI-thread loop walks a snapshot while listeners are added or removed
     * from other threads.
     */
    private final List<CloudSettingListener> mListeners = new CopyOnWriteArrayList<CloudSettingListener>();

    private static class InstanceHolder {
        static final CloudSettingEventPoster INSTANCE = new CloudSettingEventPoster();
    }

    public static CloudSettingEventPoster getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void registerListener(CloudSettingListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(CloudSettingListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The listener list is read when the task runs, not when it is posted. A null or empty batch
     * posts nothing.
     */
    public void postChanged(final List<CloudSetting> settings) {
        if (settings == null || settings.isEmpty() || mListeners.isEmpty()) {
            return;
        }
        CallbackUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CloudSettingListener listener : mListeners) {
                    listener.onChanged(settings);
                }
            }
        });
    }
}
