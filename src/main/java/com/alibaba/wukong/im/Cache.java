/*
 * The engine's own response cache: bodies of cacheable requests kept on disk under their cache
 * key, in the engine's DiskLruCache.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.impl.request.OutInputStream;
import com.alibaba.doraemon.request.RequestInputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps an optional DiskLruCache; with none given, get returns null, and put and remove return
 * false.
 */
public class Cache {
	private final DiskLruCache diskCache;

	public Cache(DiskLruCache diskCache) {
		this.diskCache = diskCache;
	}

	public RequestInputStream get(String key) {
		// Only the null check uses diskCache; the stream itself comes from OutInputStream, looked
		// up by key alone.
		return diskCache == null ? null : OutInputStream.fromDiskLruCache(key);
	}

	public boolean put(String key, byte[] data) {
		if (diskCache == null || key == null) {
			return false;
		}
		try {
			DiskLruCache.Editor editor = diskCache.edit(key);
			// Without an editor nothing is written, so put reports false.
			if (editor == null) {
				return false;
			}
			OutputStream out = editor.newOutputStream(0, false);
			try {
				out.write(data);
			} finally {
				// The stream is closed before commit, even when write throws, so the bytes are
				// written out before the entry is committed.
				out.close();
			}
			editor.commit();
			return true;
		} catch (IOException e) {
			RequestLogger.error(e, "cache put %s", key);
			return false;
		}
	}

	public boolean remove(String key) {
		try {
			return diskCache != null && diskCache.remove(key);
		} catch (IOException e) {
			return false;
		}
	}
}
