/*
 * Logging of the request engine.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.DoraemonLog;

public class RequestLogger {
	private static final String TAG = "Request";

	/**
	 * The message is built with String.format first, so a format with more placeholders than args
	 * throws instead of logging.
	 */
	public static void error(Throwable tr, String format, Object... args) {
		DoraemonLog.e(TAG, String.format(format, args), tr);
	}

	public static void debug(String format, Object... args) {
		DoraemonLog.d(TAG, String.format(format, args));
	}
}
