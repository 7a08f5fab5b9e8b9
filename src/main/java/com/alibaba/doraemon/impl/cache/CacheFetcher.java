/*
 * Supplies a StorageCache as an artifact. init builds it from the Android context and, if a
 * directory was passed to the constructor, applies that directory. getArtifact returns null until
 * init has run.
 */
package com.alibaba.doraemon.impl.cache;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;
import com.alibaba.wukong.im.StorageCache;

public class CacheFetcher implements ArtifactFetcher {

    private StorageCache mCache;

    private String mCacheDir;

    public CacheFetcher() {
    }

    public CacheFetcher(String cacheDir) {
        mCacheDir = cacheDir;
    }

    @Override
    public Object getArtifact() {
        return mCache;
    }

    @Override
    public void init(Context context) {
        mCache = new StorageCache(context);
        // The no-argument constructor leaves mCacheDir null, so the cache keeps whatever directory
        // StorageCache uses when none is set.
        if (mCacheDir != null) {
            mCache.setCacheDir(mCacheDir);
        }
    }
}
