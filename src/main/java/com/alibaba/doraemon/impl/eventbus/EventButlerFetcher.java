/*
 * Supplies a DefaultEventButler as an EventButler artifact. Every init call replaces the instance,
 * and getArtifact returns null before the first call.
 */
package com.alibaba.doraemon.impl.eventbus;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;
import com.alibaba.doraemon.eventbus.EventButler;
import com.alibaba.wukong.im.DefaultEventButler;

public class EventButlerFetcher implements ArtifactFetcher {

    private EventButler mEventButler;

    @Override
    public Object getArtifact() {
        return mEventButler;
    }

    @Override
    public void init(Context context) {
        mEventButler = new DefaultEventButler();
    }
}
