/*
 * Receives the thread and exception of an uncaught exception that CrashMonitor reports.
 */
package com.alibaba.doraemon.crash;

public interface CrashHandler {

    void onCaughtCrash(Thread thread, Throwable ex);
}
