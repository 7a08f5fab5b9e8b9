/*
 * Starts a Runnable, or a Callable with a Handler.Callback for its result, each optionally named,
 * or a ProgressCallable that is both. It groups tasks under names that can be cancelled, paused,
 * resumed and given a concurrency limit. Inside this package, the name hides java.lang.Thread.
 */
package com.alibaba.doraemon.threadpool;

import android.os.Handler;

import com.alibaba.doraemon.Priority;

import java.util.concurrent.Callable;

/**
 * The THREAD artifact: runs one task on the framework's pool, alone or in a named group.
 */
public interface Thread {

    void start(Runnable runnable);

    void start(String name, Runnable runnable);

    void start(Callable<?> callable, Handler.Callback callback);

    void start(String name, Callable<?> callable, Handler.Callback callback);

    void start(ProgressCallable<?> callable);

    void cancel(boolean abort);

    void setPriority(Priority priority);

    void addThread2Group(String groupName);

    void removeThreadFromGroup(String groupName);

    void cancelGroupThread(boolean abort);

    void pauseGroupThread();

    void resumeGroupThread();

    void setGroupConcurrents(int concurrents);

    String dumpThreadStatus();

    boolean isCancelled();

    String getGroupName();

    Priority getPriority();
}
