/*
 * Builds a LifecycleContainer from the given Context in init and hands back that same instance
 * from getArtifact, which returns null until init has run.
 */
package com.alibaba.doraemon.impl.lifecycle;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;
import com.alibaba.wukong.im.LifecycleContainer;

public class LifecycleMonitorFetcher implements ArtifactFetcher {
	private LifecycleContainer mLifecycleContainer;

	@Override
	public Object getArtifact() {
		return mLifecycleContainer;
	}

	@Override
	public void init(Context ctx) {
		mLifecycleContainer = new LifecycleContainer(ctx);
	}
}
