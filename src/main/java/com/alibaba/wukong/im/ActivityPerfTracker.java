/*
 * Records lifecycle timestamps for each activity in a static, insertion-ordered map keyed by the
 * activity's simple class name. On resume, it logs how long the switch took from the previously
 * paused activity. Entries are created only while enabled is true, and the other callbacks only
 * update entries that already exist. Pause and resume also report leave and enter to PageTracker,
 * and destroy drops the entry. Each callback catches any Throwable and logs it instead of letting
 * it propagate.
 */
package com.alibaba.wukong.im;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.statistics.AutoStatistics;

import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * the callbacks of Activity LifeCycle to collect perf data
 * 
 */
public class ActivityPerfTracker extends ActivityLifecycleCallbacksCompat {

	private static final String LOG_TAG = "PerfActivityLifecycleCallbacks";

	private static boolean enabled = false;

	/**
	 * Two instances of the same activity class share one entry here. Map order is used to find the
	 * previous page on resume.
	 */
	static LinkedHashMap<String, ActivityPerfInfo> activityInfos = new LinkedHashMap<String, ActivityPerfInfo>();

	static ConcurrentHashMap<String, Long> activityTimestamps = new ConcurrentHashMap<String, Long>();

	private static ConcurrentHashMap<String, Object> sharedCache = new ConcurrentHashMap<String, Object>(10);
	
	private static AutoStatistics.Filter filter;

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

		if (enabled) {
			try {
				long time = System.currentTimeMillis();
				String key = activity.getClass().getSimpleName();
				if (!isFiltered(key)) {
					ActivityPerfInfo perf = new ActivityPerfInfo();
					perf.name = activity.getClass().getSimpleName();
					perf.createTime = time;
					// Removing before the put moves a re-created activity to the tail, because a
					// put on an existing key keeps its old position in a LinkedHashMap.
					if (activityInfos.containsKey(key)) {
						activityInfos.remove(key);
					}
					activityInfos.put(key, perf);
				}
			} catch (Throwable t) {
				DoraemonLog.e(LOG_TAG, "onActivityCreated failed", t);
			}

		}

	}

	/**
	 * When no filter has been set, no name is filtered.
	 */
	private boolean isFiltered(String activityName) {
		if (null != filter && filter.doFilter(activityName)) {
			return true;
		}
		return false;
	}

	@Override
	public void onActivityStarted(Activity activity) {


		try {
			long time = System.currentTimeMillis();
			String key = activity.getClass().getSimpleName();
			if (!isFiltered(key)) {
				if (activityInfos.get(key) != null) {
					activityInfos.get(key).start = time;
				}
			}
		} catch (Throwable t) {
			DoraemonLog.e(LOG_TAG, "onActivityStarted failed", t);
		}

	}

	@Override
	public void onActivityResumed(Activity activity) {
		try {
			long time = System.currentTimeMillis();
			String key = activity.getClass().getSimpleName();
			/**
			 * skip activity which needd to be filter
			 */
			if (!isFiltered(key)) {
				if (activityInfos.containsKey(key)) {
					// 刷新activity的位置
					ActivityPerfInfo perf = activityInfos.remove(key);
					perf.resumeTime = time;
					activityInfos.put(key, perf);

					// The resumed entry is now last, so this loop ends holding the latest-placed
					// entry with a different name, which is the prior page.
					ActivityPerfInfo lastPerf = null;
					for (String e : activityInfos.keySet()) {
						ActivityPerfInfo tmp = activityInfos.get(e);
						if (!TextUtils.equals(tmp.name, perf.name)) {
							lastPerf = tmp;
						}
					}
					// The log is skipped if this page was paused after the prior one. A fresh
					// entry has pauseTime 0, so it passes. Example: prior paused at 1000, this
					// page created at 900 and resumed at 1300 logs 300 with "false". Created at
					// 1100 instead, it logs "true".
					if (lastPerf != null) {
						// 只有当前界面的pause时间不晚于上一个界面的pause时间时才记录
						if (perf.pauseTime <= lastPerf.pauseTime) {
							// 上一个界面的pause时间比当前界面的创建时间靠后
							if (lastPerf.pauseTime >= perf.createTime) {
								PerformanceLogger.logPageSwitch(lastPerf.name, perf.name, perf.resumeTime - lastPerf.pauseTime, "false");
							} else {
								PerformanceLogger.logPageSwitch(lastPerf.name, perf.name, perf.resumeTime - lastPerf.pauseTime, "true");
							}
						}

					}
					
					PageTracker.trackEnter(key);

				}

			}
		} catch (Throwable t) {
			DoraemonLog.e(LOG_TAG, "onActivityResumed failed", t);
		}

	}

	@Override
	public void onActivityPaused(Activity activity) {
		try {
			long time = System.currentTimeMillis();
			String key = activity.getClass().getSimpleName();
			if (!isFiltered(key)) {

				if (activityInfos.get(key) != null) {
					activityInfos.get(key).pauseTime = time;
					PageTracker.trackLeave(key);
				}
			}
		} catch (Throwable t) {
			DoraemonLog.d(LOG_TAG, "onActivityPaused failed", t);
		}

	}

	@Override
	public void onActivityStopped(Activity activity) {


	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		try {
			String key = activity.getClass().getSimpleName();
			// This runs even for filtered or untracked names. It also drops the entry of any other
			// live instance of the same class.
			activityInfos.remove(key);
		} catch (Throwable t) {
			DoraemonLog.d(LOG_TAG, "onActivityDestroyed failed", t);
		}
	}

	/**
	 * Times are System.currentTimeMillis values, and 0 means the event has not been recorded yet.
	 */
	class ActivityPerfInfo {
		public String name = "";
		public long createTime = 0;
		public long start = 0;
		public long resumeTime = 0;
		public long pauseTime = 0;

		@Override
		public String toString() {
			return name + " create:" + createTime + " start:" + start + " resume:" + resumeTime + " pause:" + pauseTime;
		}
	}



}
