/*
 * Creates a NavigatorImpl, which needs no Context, during init and returns it from getArtifact,
 * which returns null until init has run.
 */
package com.alibaba.doraemon.impl.navigator;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;
import com.alibaba.wukong.im.NavigatorImpl;

public class NavigatorFetcher implements ArtifactFetcher {
	NavigatorImpl mNavigator;

	@Override
	public Object getArtifact() {
		return mNavigator;
	}

	@Override
	public void init(Context ctx) {
		mNavigator = new NavigatorImpl();
	}
}
