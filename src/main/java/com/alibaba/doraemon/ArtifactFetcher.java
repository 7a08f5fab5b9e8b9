package com.alibaba.doraemon;

import android.content.Context;

/**
 * Builds one artifact of {@link Doraemon}: init runs once, on the first request for the artifact,
 * and getArtifact on every request.
 */
public interface ArtifactFetcher {

    Object getArtifact();

    void init(Context context);
}
