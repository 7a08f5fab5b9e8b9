/*
 * Declares one trace's calls: startTrace, info/error logging, bridges between named nodes and
 * endTrace. It also declares wrappers for Runnable, Callable and Message, and fill2OutputStream,
 * which writes a category's records by level and date range.
 */
package com.alibaba.doraemon.trace;

import android.os.Message;

import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * The TRACE artifact: one trace, begun, logged to its category's files and ended.
 */
public interface Trace {

    void startTrace(String title, String category, String... initialMessage);

    void endTrace();

    void info(String... msgs);

    void error(String... msgs);

    void bridge(String nodeA, String nodeB);

    void bridgeFrom(String nodeA);

    void bridgeTo(String nodeB);

    Runnable wrapRunnable(Runnable r);

    Callable<?> wrapCallable(Callable<?> callable);

    Message obtainMessage(Runnable callback);

    void fill2OutputStream(OutputStream os, String category, int level, Date from, Date to);
}
