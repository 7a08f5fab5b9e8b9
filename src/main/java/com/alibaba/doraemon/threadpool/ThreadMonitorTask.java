package com.alibaba.doraemon.threadpool;

/**
 * Started on the THREAD artifact, it is not run but kept by the pool and told of every task's
 * start, execution and cancel until it is cancelled.
 */
public abstract class ThreadMonitorTask implements java.util.concurrent.Callable<Object> {

    private volatile boolean mCancel = false;

    public boolean isCancel() {
        return mCancel;
    }

    public void cancel() {
        mCancel = true;
    }

    public abstract void onThreadStart(Object task, String group);

    public abstract void onBeforeThreadExecute(Object task, String group);

    public abstract void onAfterThreadExecute(Object task, String group);

    public abstract void onThreadCanceled(Object task, String group);

    @Override
    public Object call() {
        return null;
    }
}
