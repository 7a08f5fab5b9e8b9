/*
 * Hands out a new VolleyRequest, a bare BaseRequest subclass, on each getArtifact call. init keeps
 * the application context rather than the one passed in and calls RequestQueue.getInstance with
 * the given context.
 */
package com.alibaba.doraemon.impl.request;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;
import com.alibaba.wukong.im.BaseRequest;
import com.alibaba.wukong.im.RequestQueue;

public class VolleyRequestFetcher implements ArtifactFetcher {
	private Context mCtx = null;

	class VolleyRequest extends BaseRequest {
		protected VolleyRequest() {
			super();
		}
	}

	@Override
	public Object getArtifact() {
		return new VolleyRequest();
	}

	@Override
	public void init(Context ctx) {
		mCtx = ctx.getApplicationContext();
		RequestQueue.getInstance(ctx);
	}
}
