package com.alibaba.doraemon.request;

import java.io.InputStream;

/**
 * A cache the caller gives a request: read before the network, filled with what the network
 * returns.
 */
public interface CacheClient {

    boolean onSaveData(Request request, InputStream data, long length, byte[] header);

    Response onReadData(Request request);

    boolean onRemoveData(Request request);
}
