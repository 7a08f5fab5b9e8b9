/*
 * Logs formatted warnings to Android's log, tagged with the class's simple name.
 */
package com.alibaba.wukong.im;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void warn(Class<?> tag, String format, Object... args) {
        Log.w(tag.getSimpleName(), String.format(format, args));
    }
}
