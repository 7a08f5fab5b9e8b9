package com.alibaba.doraemon.impl.threadpool;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;
import com.alibaba.wukong.im.TaskThread;

public class ThreadFetcher implements ArtifactFetcher {

    @Override
    public Object getArtifact() {
        // a TaskThread runs one task, so each request gets its own
        return new TaskThread();
    }

    @Override
    public void init(Context context) {
    }
}
