/*
 * Receives duration events, and the new uid when the user changes.
 */
package com.alibaba.doraemon.statistics;

import com.alibaba.wukong.im.DurationEvent;

public interface StatisticsListener {

    void onDurationEvent(DurationEvent durationEvent);

    void onUserChanged(String uid);
}
