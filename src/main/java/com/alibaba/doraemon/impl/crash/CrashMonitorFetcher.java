/*
 * Supplies a DefaultCrashMonitor as an artifact, created lazily on the first init. getArtifact
 * returns null before then.
 */
package com.alibaba.doraemon.impl.crash;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;
import com.alibaba.wukong.im.DefaultCrashMonitor;

public class CrashMonitorFetcher implements ArtifactFetcher {

    private DefaultCrashMonitor mCrashMonitor;

    @Override
    public Object getArtifact() {
        return mCrashMonitor;
    }

    @Override
    public void init(Context context) {
        // Later init calls reuse the existing monitor instead of building a new one.
        if (mCrashMonitor == null) {
            mCrashMonitor = new DefaultCrashMonitor();
        }
    }
}
