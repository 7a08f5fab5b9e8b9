package com.alibaba.doraemon.threadpool;

import android.os.Handler;

import java.util.concurrent.Callable;

/**
 * A task that also takes its own result on the main thread.
 */
public interface ProgressCallable<T> extends Callable<T>, Handler.Callback {
}
