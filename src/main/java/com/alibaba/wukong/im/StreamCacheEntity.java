/*
 * Cache entry that exposes content as an InputStream along with a byte description, an integrity
 * flag and a length. It is built either from an in-memory buffer or from a stream the caller
 * supplies.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.cache.CacheEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class StreamCacheEntity implements CacheEntity {

    /**
     * Input stream for the cache
     */
    private InputStream cacheStream;

    /**
     * The description of the content
     */
    private byte[] description;

    /**
     * Integrity flag
     */
    private boolean integrity;
    
    private long length;

    public StreamCacheEntity(byte[] buffer, byte[] description) {
        // The buffer-backed stream reports no mark support and mark does nothing, so readers that
        // check markSupported will not try to mark it.
        this.cacheStream = new ByteArrayInputStream(buffer) {
            @Override
            public boolean markSupported() {
                return false;
            }

            @Override
            public synchronized void mark(int readlimit) {
            }
        };
        this.description = description;
        // In-memory content is always complete, so integrity is true and the length equals the
        // buffer size.
        this.integrity = true;
        this.length = buffer.length;
    }

    /**
     * Length and integrity are taken as given and are not checked against the stream.
     */
    public StreamCacheEntity(InputStream cacheStream, byte[] description, long length, boolean integrity) {
        this.cacheStream = cacheStream;
        this.description = description;
        this.length = length;
        this.integrity = integrity;
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getCacheData() {
        return cacheStream;
    }


    /** {@inheritDoc} */
    @Override
    public byte[] getCacheDescription() {
        return description;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isIntegrity() {
        return integrity;
    }

    @Override
    public long length() {
        return length;
    }

}
