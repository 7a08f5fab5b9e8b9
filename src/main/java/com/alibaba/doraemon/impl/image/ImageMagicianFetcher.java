/*
 * init creates a new ImageMagicianImpl with the context Doraemon supplies. getArtifact returns
 * null until init has run, and after that returns the same instance until the next init.
 */
package com.alibaba.doraemon.impl.image;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;

/**
 * Fetcher of the IMAGE artifact: one ImageMagicianImpl per application.
 */
public class ImageMagicianFetcher implements ArtifactFetcher {
    private ImageMagicianImpl mImageMagician;

    @Override
    public Object getArtifact() {
        return mImageMagician;
    }

    @Override
    public void init(Context ctx) {
        mImageMagician = new ImageMagicianImpl(ctx);
    }
}
