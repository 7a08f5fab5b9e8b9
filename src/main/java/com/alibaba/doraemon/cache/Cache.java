/*
 * Declares a key-addressed byte store. Entries are written from a byte array, or streamed whole or
 * appended from an InputStream, each with a description, and are read back as a CacheEntity. The
 * store can be sized, emptied and closed.
 */
package com.alibaba.doraemon.cache;

import java.io.InputStream;

public interface Cache {
    public static final String CACHE_ARTIFACT = "CACHE";

    boolean has(String key);

    boolean write(String key, byte[] buffer, byte[] description);

    boolean wirteHuge(String key, InputStream iStream, byte[] description);

    boolean appendHuge(String key, InputStream iStream, byte[] description);

    CacheEntity read(String key);

    long getCacheSize();

    boolean remove(String key);

    boolean clear();

    void setCacheDir(String cacheDir);

    void setSdcardFactor(float factor);

    void setAppCacheFactor(float factor);

    void close();
}
