package com.alibaba.doraemon.cache;

import java.io.InputStream;

/**
 * One value read from a {@link Cache}: its data, its description and whether it was written whole.
 */
public interface CacheEntity {

    InputStream getCacheData();

    byte[] getCacheDescription();

    boolean isIntegrity();

    long length();
}
