package com.alibaba.wukong.auth;

/**
 * The account's data sync position: the last pts and seq taken, and their time.
 */
public class SyncInfo {
    public long pts;
    public long seq;
    public long time;
}
