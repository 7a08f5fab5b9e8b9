package com.alibaba.doraemon.statistics;

public interface AutoStatistics {

    /**
     * Tells whether the pages of an activity are left out of the automatic statistics.
     */
    interface Filter {
        boolean doFilter(String activityName);
    }
}
