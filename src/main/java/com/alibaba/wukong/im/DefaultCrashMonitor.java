/*
 * Chains crash reporting: construction swaps this object in as the JVM-wide default handler, and a
 * crash is then fanned out to the registered handlers in order before it goes on down the chain.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.crash.CrashHandler;
import com.alibaba.doraemon.crash.CrashMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Becomes the default uncaught exception handler: tells each registered CrashHandler of the crash,
 * then hands it on to the handler that was there before.
 */
public class DefaultCrashMonitor implements CrashMonitor, Thread.UncaughtExceptionHandler {

    private final List<CrashHandler> mHandlers = new CopyOnWriteArrayList<CrashHandler>();

    private final Thread.UncaughtExceptionHandler mPrevious;

    public DefaultCrashMonitor() {
        // Read before replacing it; read afterwards it would be this object, and the handoff would
        // call itself.
        mPrevious = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void registerCrashHandler(CrashHandler handler) {
        if (handler != null && !mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    @Override
    public void unregisterCrashHandler(CrashHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        for (CrashHandler handler : mHandlers) {
            try {
                // A handler that throws is logged, and the remaining handlers still run.
                handler.onCaughtCrash(thread, ex);
            } catch (Throwable e) {
                DoraemonLog.e("CrashMonitor", "crash handler failed", e);
            }
        }
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, ex);
        }
    }
}
