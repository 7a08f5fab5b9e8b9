/*
 * Callback pair for the application moving to the foreground or the background.
 */
package com.alibaba.doraemon.lifecycle;

public interface APPStateListener {

    void onEnterForeground();

    void onEnterBackground();
}
