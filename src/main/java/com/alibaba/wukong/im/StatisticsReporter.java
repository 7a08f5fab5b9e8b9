/*
 * Thin wrappers over the STATISTICS artifact under module WK: register a measure, or start and end
 * a duration for a group and event pair. Each call does nothing when the artifact is missing.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.statistics.Statistics;

public class StatisticsReporter {
    public static void register(String group, String eventId) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.registerMeasure("WK", group, eventId);
        }
    }

    public static void startDuration(String group, String eventId) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.startDurationStatistics("WK", group, eventId);
        }
    }
    /**
     * Pairs with startDuration through the same group and eventId.
     */
    public static void endDuration(String group, String eventId) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.endDurationStatistics("WK", group, eventId);
        }
    }
}
