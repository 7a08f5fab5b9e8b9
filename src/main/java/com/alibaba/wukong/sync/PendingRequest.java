package com.alibaba.wukong.sync;

import java.util.List;
import java.util.Map;

/**
 * A request kept for resending after a time-out or a broken connection: its URI (the operation),
 * packed body, headers, a tag of the body's MD5, its retries and extras.
 */
public class PendingRequest {
    String mOperation;
    String mTag;
    int mRetry;
    byte[] mPayload;
    Map<String, List<String>> mHeaders;
    long mTimestamp;
    long mTimeout;
    Map<String, String> mExtras;

    public String getOperation() {
        return mOperation;
    }

    public String getTag() {
        return mTag;
    }

    public int getRetry() {
        return mRetry;
    }

    public int increaseRetry() {
        return ++mRetry;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    public long getTimeout() {
        return mTimeout;
    }
}
