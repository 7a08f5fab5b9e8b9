/*
 * init only runs TraceLogger's static setup, and each call to getArtifact returns a new
 * TraceArtifact, a thin TraceLogger subclass.
 */
package com.alibaba.doraemon.impl.trace;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;
import com.alibaba.wukong.im.TraceLogger;

public class TraceFetcher implements ArtifactFetcher {

	class TraceArtifact extends TraceLogger {
		protected TraceArtifact() {
		}
	}

	@Override
	public Object getArtifact() {
		return new TraceArtifact();
	}

	@Override
	public void init(Context ctx) {
		TraceLogger.init();
	}
}
