/*
 * Sets up statistics. init looks up the LIFECYCLE artifact through Doraemon, casts it to
 * LifecycleMonitor and registers an ActivityPerfTracker for activity callbacks. It then builds the
 * StatisticsImpl that getArtifact returns, so init depends on Doraemon already supplying that
 * lifecycle artifact.
 */
package com.alibaba.doraemon.impl.statistics;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;
import com.alibaba.wukong.im.ActivityPerfTracker;
import com.alibaba.wukong.im.StatisticsImpl;

public class StatisticsFetcher implements ArtifactFetcher {
    private StatisticsImpl mStatistics;

    @Override
    public Object getArtifact() {
        return mStatistics;
    }

    @Override
    public void init(Context ctx) {
        LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE");
        lifecycleMonitor.registerActivityLifecycleCallbacks(new ActivityPerfTracker());
        mStatistics = new StatisticsImpl(ctx);
    }
}
