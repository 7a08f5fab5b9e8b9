package com.alibaba.doraemon.crash;

/**
 * The CRASHMONITOR artifact: tells each registered handler of an uncaught exception.
 */
public interface CrashMonitor {

    void registerCrashHandler(CrashHandler handler);

    void unregisterCrashHandler(CrashHandler handler);
}
