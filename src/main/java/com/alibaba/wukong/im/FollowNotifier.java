/*
 * Keeps one process-wide list of FollowListener objects. onChanged hands each batch of changed
 * follows to every registered listener on the UI thread.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.CallbackUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 特别关注监听器
 */
public class FollowNotifier {

    /**
     * The list is synchronized, and add and remove are also synchronized on the class. Null
     * listeners are ignored.
     */
    private static final List<FollowListener> listeners =
            Collections.synchronizedList(new ArrayList<FollowListener>());

    public static synchronized void addListener(FollowListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public static synchronized void removeListener(FollowListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public static void onChanged(final List<Follow> follows) {
        // Only a null batch or an empty listener list skips delivery. An empty batch is still
        // posted.
        if (follows == null || listeners.size() == 0) {
            return;
        }
        CallbackUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Loops over a copy, so a listener that adds or removes listeners inside its
                // callback does not change this loop.
                for (FollowListener listener : new ArrayList<FollowListener>(listeners)) {
                    listener.onChanged(follows);
                }
            }
        });
    }
}
