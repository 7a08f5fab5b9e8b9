package com.alibaba.wukong.im;

/**
 * Tells the analytics of the pages (activities) the user enters and leaves.
 */
public class PageTracker {

    public static void trackEnter(String page) {
        UTAnalytics.trackEnter(page);
    }

    public static void trackLeave(String page) {
        UTAnalytics.trackLeave(page);
    }
}
