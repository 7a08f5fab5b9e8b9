/*
 * Logging interface with plain and printf-style debug, warn and info methods, plus error methods
 * with and without a Throwable.
 */
package com.selrovel.protocol.log;

public interface Logger {
    public void debug(String msg);
    public void warn(String msg);
    public void info(String msg);
    public void logError(String msg);
    public void logException(String msg, Throwable throwable);
    public void debugf(String format, Object... args);
    public void warnf(String format, Object... args);
    public void infof(String format, Object... args);
}
