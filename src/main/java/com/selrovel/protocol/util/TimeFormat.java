/*
 * Formats dates for log lines to the millisecond and for hourly log file names.
 */
package com.selrovel.protocol.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormat {

    public static String formatLogTime(Date date) {
        // A new SimpleDateFormat per call keeps formatter instances from being shared between
        // threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(date);
    }

    /** 按小时分文件，与 LogManager 的 yyyy-MM-dd_HH 一致 */
    public static String formatFileDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd_HH", Locale.getDefault()).format(date);
    }
}
