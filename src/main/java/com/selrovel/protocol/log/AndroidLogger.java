/*
 * Forwards each log call to Android's Log under the tag "lwp", but only when isEnabled reports
 * that tag loggable at VERBOSE. The formatting variants build the message with String.format first
 * and then reuse the plain methods.
 */
package com.selrovel.protocol.log;

import android.util.Log;

public class AndroidLogger implements Logger {
    /**
     * isEnabled checks this field, while every Log call below passes the literal "lwp", so the
     * gate and the output tag only match while this field keeps that value.
     */
    static String TAG = "lwp";

    @Override
    public void debug(String msg) {
        if (isEnabled()) {
            Log.d("lwp", msg);
        }
    }

    @Override
    public void debugf(String format, Object... args) {
        // Formatting runs before the enabled check, so a bad format string throws even when
        // logging is off.
        debug(String.format(format, args));
    }

    @Override
    public void warn(String msg) {
        if (isEnabled()) {
            Log.w("lwp", msg);
        }
    }

    @Override
    public void info(String msg) {
        if (isEnabled()) {
            Log.i("lwp", msg);
        }
    }

    @Override
    public void logError(String msg) {
        if (isEnabled()) {
            Log.e("lwp", msg);
        }
    }

    @Override
    public void logException(String msg, Throwable throwable) {
        if (isEnabled()) {
            Log.e("lwp", msg, throwable);
        }
    }

    @Override
    public void warnf(String format, Object... args) {
        warn(String.format(format, args));
    }

    @Override
    public void infof(String format, Object... args) {
        info(String.format(format, args));
    }

    /**
     * Android's default level for a tag is INFO, so this stays false, and every method does
     * nothing, until the tag is raised to VERBOSE on the device.
     */
    private boolean isEnabled() {
        return Log.isLoggable(TAG, Log.VERBOSE);
    }
}
