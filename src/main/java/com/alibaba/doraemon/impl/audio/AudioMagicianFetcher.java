/*
 * init creates a new AudioMagicianImpl with the context Doraemon supplies. getArtifact returns
 * null until init has run, and after that returns the same instance until the next init.
 */
package com.alibaba.doraemon.impl.audio;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;

/**
 * Fetcher of the AUDIO artifact: one AudioMagicianImpl per application.
 */
public class AudioMagicianFetcher implements ArtifactFetcher {
    private AudioMagicianImpl mAudioMagician;

    @Override
    public Object getArtifact() {
        return mAudioMagician;
    }

    @Override
    public void init(Context ctx) {
        mAudioMagician = new AudioMagicianImpl(ctx);
    }
}
