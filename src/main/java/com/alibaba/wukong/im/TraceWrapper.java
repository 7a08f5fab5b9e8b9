/*
 * Wraps a Trace that may be null. Each method forwards to the trace when there is one and
 * otherwise does nothing, so callers can log without checking for null.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.trace.Trace;

public class TraceWrapper {

    private Trace trace;

    public TraceWrapper(Trace trace) {
        this.trace = trace;
    }

    public void info(String msg) {
        if (trace != null) {
            trace.info(msg);
        }
    }

    public void error(String msg) {
        if (trace != null) {
            trace.error(msg);
        }
    }

    public void infoLinked(String msg, String linkedTraceId) {
        if (trace != null) {
            trace.info(msg, linkedTraceId);
        }
    }

    public void endTrace() {
        if (trace != null) {
            trace.endTrace();
        }
    }

    /**
     * Without a trace, the same runnable is returned unwrapped.
     */
    public Runnable wrapRunnable(Runnable runnable) {
        if (trace != null) {
            return trace.wrapRunnable(runnable);
        } else {
            return runnable;
        }
    }
}
