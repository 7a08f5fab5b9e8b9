package com.alibaba.doraemon.lifecycle;

/**
 * The LIFECYCLE artifact: the application's activity callbacks and its going to the foreground or
 * the background.
 */
public interface LifecycleMonitor {

    void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callbacks);

    void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callbacks);

    void registerAppStateListener(APPStateListener listener);

    void unregisterAppStateListener(APPStateListener listener);
}
