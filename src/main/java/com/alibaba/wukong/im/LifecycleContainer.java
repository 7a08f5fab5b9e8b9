/*
 * Registers itself with the Application in its constructor and passes each activity callback on to
 * the compat callbacks registered with it, in registration order. A start counter turns
 * per-activity starts and stops into app-wide foreground and background events for the
 * APPStateListeners. Both lists are copy-on-write, so listeners can be added or removed during a
 * dispatch without disturbing the loop in progress.
 */
package com.alibaba.wukong.im;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.alibaba.doraemon.lifecycle.APPStateListener;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens to the application's activities and hands each callback on; counts the started
 * activities to tell when the app goes to the background (none left) and back (the first again).
 */
public class LifecycleContainer implements LifecycleMonitor, Application.ActivityLifecycleCallbacks {

    /**
     * Each loop below walks a snapshot of this list, so a callback that unregisters itself
     * mid-dispatch still runs for the current event and is left out only from the next one.
     */
    private final List<ActivityLifecycleCallbacksCompat> mCallbacks = new CopyOnWriteArrayList<ActivityLifecycleCallbacksCompat>();

    private final List<APPStateListener> mStateListeners = new CopyOnWriteArrayList<APPStateListener>();

    /**
     * The counter is not synchronized; it relies on the platform delivering activity callbacks on
     * the main thread.
     */
    private int mStartedCount = 0;

    /**
     * Registration happens here and is never undone in this class, so the container keeps
     * receiving events for the life of the application.
     */
    public LifecycleContainer(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callbacks) {
        mCallbacks.add(callbacks);
    }

    @Override
    public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callbacks) {
        mCallbacks.remove(callbacks);
    }

    @Override
    public void registerAppStateListener(APPStateListener listener) {
        mStateListeners.add(listener);
    }

    @Override
    public void unregisterAppStateListener(APPStateListener listener) {
        mStateListeners.remove(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (ActivityLifecycleCallbacksCompat callbacks : mCallbacks) {
            callbacks.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment makes the check see the count before this start, so only the move
        // from 0 to 1 reports foreground; starting B while A is started goes from 1 to 2 and
        // reports nothing. Foreground is reported before the activity callbacks run.
        if (mStartedCount++ == 0) {
            for (APPStateListener listener : mStateListeners) {
                listener.onEnterForeground();
            }
        }
        for (ActivityLifecycleCallbacksCompat callbacks : mCallbacks) {
            callbacks.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ActivityLifecycleCallbacksCompat callbacks : mCallbacks) {
            callbacks.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityLifecycleCallbacksCompat callbacks : mCallbacks) {
            callbacks.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The per-activity callbacks run before the count drops, so they still see the app in the
        // foreground.
        for (ActivityLifecycleCallbacksCompat callbacks : mCallbacks) {
            callbacks.onActivityStopped(activity);
        }
        // The > 0 guard keeps the count from going negative when a stop arrives without a matching
        // start, such as for an activity started before registration; background is reported only
        // on the move from 1 to 0.
        if (mStartedCount > 0 && --mStartedCount == 0) {
            for (APPStateListener listener : mStateListeners) {
                listener.onEnterBackground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (ActivityLifecycleCallbacksCompat callbacks : mCallbacks) {
            callbacks.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ActivityLifecycleCallbacksCompat callbacks : mCallbacks) {
            callbacks.onActivityDestroyed(activity);
        }
    }
}
