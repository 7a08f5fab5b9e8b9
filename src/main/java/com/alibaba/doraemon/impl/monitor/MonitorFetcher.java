/*
 * Creates a MonitorImpl, held as an EventMarker in a public field, during init and returns it from
 * getArtifact, which returns null until init has run.
 */
package com.alibaba.doraemon.impl.monitor;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;
import com.alibaba.wukong.im.EventMarker;
import com.alibaba.wukong.im.MonitorImpl;

public class MonitorFetcher implements ArtifactFetcher {
	public EventMarker mMonitor;

	@Override
	public Object getArtifact() {
		return mMonitor;
	}

	@Override
	public void init(Context ctx) {
		mMonitor = new MonitorImpl(ctx);
	}
}
