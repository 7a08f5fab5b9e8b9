/*
 * Singleton LogDelegate that writes to Android's log with every tag prefixed, so a tag "Net" is
 * logged as "unknown:Net".
 */
package com.alibaba.wukong.im;

import android.util.Log;

public class AndroidLogger implements LogDelegate {
	public static final AndroidLogger INSTANCE = new AndroidLogger();

	private String tagPrefix = "unknown";
	private int minLevel = Log.WARN;

	private AndroidLogger() {
	}

	public static AndroidLogger getInstance() {
		return INSTANCE;
	}

	/**
	 * Only WARN and above count as loggable; println never consults this, so callers must check
	 * first.
	 */
	@Override
	public boolean isLoggable(int level) {
		return minLevel <= level;
	}

	@Override
	public void logDebug(String tag, String message) {
		println(Log.VERBOSE, tag, message);
	}

	/**
	 * Each method maps to a fixed Android priority: debug to VERBOSE, info to WARN, warn and error
	 * to ERROR.
	 */
	@Override
	public void logInfo(String tag, String message) {
		println(Log.WARN, tag, message);
	}

	@Override
	public void logWarn(String tag, String message) {
		println(Log.ERROR, tag, message);
	}

	@Override
	public void logError(String tag, String message) {
		println(Log.ERROR, tag, message);
	}

	private void println(int level, String tag, String message) {
		android.util.Log.println(level, prefixTag(tag), message);
	}

	private String prefixTag(String tag) {
		return (tagPrefix != null)? tagPrefix + ":" + tag : tag;
	}
}
