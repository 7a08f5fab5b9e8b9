/*
 * Forwards page-switch timings to analytics and, on construction, registers an ActivityPerfTracker
 * with the lifecycle monitor artifact so activity lifecycle callbacks are tracked.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

public class PerformanceLogger {
    private static final String TAG = "PerformanceLog";

    protected PerformanceLogger() {
        ((LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE"))
                .registerActivityLifecycleCallbacks(new ActivityPerfTracker());
    }

    public static void logPageSwitch(String switchFrom, String switchTo,
            long timeSpent, String firstTimeLoad) {
    	// Switching from "Home" to "Chat" gives the detail "Home-Chat"; firstTimeLoad only reaches
    	// the debug log, not the page event.
    	String detail = switchFrom + "-" + switchTo;
        DoraemonLog.d(TAG, "switch:" + detail + "|" + timeSpent + "|" + firstTimeLoad);
        UTAnalytics.commitPageEvent("Page_Switch", 62003, "switch", Long.valueOf(timeSpent), detail);
    }

}
