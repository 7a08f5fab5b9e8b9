/*
 * Keeps a static list of UserListeners and tells them when users are added, changed or given new
 * aliases. Each notify method ignores null users and null or empty lists. It wraps a single user
 * into a one-element list and posts a Runnable through CallbackUtils.runOnUiThread, which then
 * calls every listener in a snapshot of the list. Lists passed in by callers are captured by
 * reference, not copied, so changes the caller makes before delivery are seen by the listeners.
 */
package com.alibaba.wukong.im;

import android.util.Log;

import com.alibaba.wukong.CallbackUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserEventDispatcher {

    /**
     * This is a synchronizedList, which locks on itself; snapshotListeners locks the same object,
     * so a copy never interleaves with an add or remove.
     */
    private static final List<UserListener> listeners = Collections.synchronizedList(new ArrayList<UserListener>());

    private UserEventDispatcher() {}

    /**
     * Duplicates are not filtered, so a listener added twice receives each event twice, and
     * removeListener drops only one occurrence.
     */
    public static synchronized void addListener(UserListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public static synchronized void removeListener(UserListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public static void notifyUserAdded(User user) {
        if (user != null) {
            final ArrayList<User> list = toUserList(user);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The snapshot is taken when the Runnable runs, not when notify is called, so
                    // a listener registered in between still receives the event.
                    for (UserListener listener : snapshotListeners()) {
                        listener.onAdded(list);
                    }
                }
            });
        }
    }

    public static void notifyUsersAdded(final ArrayList<User> list) {
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (UserListener listener : snapshotListeners()) {
                        listener.onAdded(list);
                    }
                }
            });
        }
    }

    public static void notifyUserChanged(User user) {
        if (user != null) {
            final ArrayList<User> list = toUserList(user);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (UserListener listener : snapshotListeners()) {
                        listener.onChanged(list);
                    }
                }
            });
        }
    }

    /**
     * This is the list form of notifyUserChanged and delivers to onChanged in the same way.
     */
    public static void onChanged(final ArrayList<User> list) {
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (UserListener listener : snapshotListeners()) {
                        listener.onChanged(list);
                    }
                }
            });
        }
    }

    public static void notifyUserAliasChanged(User user) {
        if (user != null) {
            final ArrayList<User> list = toUserList(user);
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (UserListener listener : snapshotListeners()) {
                        // The debug line is logged once per listener, not once per event.
                        Log.d("IM", "onAliasChanged callback");
                        listener.onAliasChanged(list);
                    }
                }
            });
        }
    }

    public static void notifyUsersAliasChanged(final ArrayList<User> list) {
        if (list != null && !list.isEmpty()) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (UserListener listener : snapshotListeners()) {
                        listener.onAliasChanged(list);
                    }
                }
            });
        }
    }

    /**
     * Iterating a copy lets a callback add or remove listeners without affecting the loop in
     * progress.
     */
    private static List<UserListener> snapshotListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    private static ArrayList<User> toUserList(User user) {
        ArrayList<User> list = new ArrayList<>();
        list.add(user);
        return list;
    }
}
