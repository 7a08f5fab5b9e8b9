/*
 * Callback interface with two no-argument notifications, onTooLong and onTooLong2.
 */
package com.alibaba.wukong.sync;

public interface SyncEventListener {
    void onTooLong();

    void onTooLong2();
}
