/*
 * Creates a PerfLogImpl from the Context in init and returns that single instance from
 * getArtifact, which returns null until init has run.
 */
package com.alibaba.doraemon.impl.trace;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;
import com.alibaba.doraemon.trace.PerfLog;
import com.alibaba.wukong.im.PerfLogImpl;

public class PerfLogFetcher implements ArtifactFetcher {
    private PerfLog mPerfLog;

    @Override
    public Object getArtifact() {
        return mPerfLog;
    }

    @Override
    public void init(Context ctx) {
        mPerfLog = new PerfLogImpl(ctx);
    }
}
