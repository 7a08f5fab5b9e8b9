/*
 * RPC handler base that keeps requests which fail with a timeout or network-broken error. It
 * snapshots the built request (url, payload, headers, timeout, extras, start time) into a
 * PendingRequest tagged by the MD5 of its payload and queues it on SyncDispatcher, starting the
 * dispatcher when enqueue asks for it. Every error is still passed on to onException afterward.
 * Each instance adds the shared RequestTimeoutFilter and records its creation time.
 */
package com.alibaba.wukong.sync;

import com.selrovel.idl.client.BaseRequestHandler;
import com.selrovel.idl.service.ResultError;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;

import java.util.Map;

/**
 * 请求超时或网络断开时，缓存请求以便重新发送
 */
public abstract class SyncRequestHandler<T> extends BaseRequestHandler<T> {
    protected long mStartTime;
    protected Map<String, String> mExtras;

    public SyncRequestHandler() {
        this(null);
    }

    public SyncRequestHandler(Map<String, String> extras) {
        super();
        addBeforeFiler(RequestTimeoutFilter.getInstance());
        // Creation time, not send time, becomes the pending request's timestamp.
        mStartTime = System.currentTimeMillis();
        mExtras = extras;
    }

    @Override
    public final void caught(ResultError error, Throwable e) {
        if (error != null) {
            String errorCode = error.code;
            // The error code is a string, so the numeric status codes are turned into strings
            // before comparing.
            if (("" + Constants.Status.REQUEST_TIMEOUT.code).equals(errorCode) || ("" + Constants.Status.NETWORK_BROKEN.code).equals(errorCode)) {
                // 请求超时或网络断开，缓存
                Request syncRequest = getRequestBuilder().build();
                if (syncRequest != null) {
                    // The payload hash serves as the request tag; when hashing yields null, the
                    // request is not queued.
                    String tag = SyncUtils.md5Hex(syncRequest.payload());
                    if (tag != null) {
                        PendingRequest pendingRequest = new PendingRequest();
                        pendingRequest.mOperation = syncRequest.url();
                        pendingRequest.mPayload = syncRequest.payload();
                        pendingRequest.mTag = tag;
                        pendingRequest.mHeaders = syncRequest.getHeaders();
                        pendingRequest.mTimestamp = mStartTime;
                        pendingRequest.mTimeout = syncRequest.getTimeout();
                        pendingRequest.mExtras = mExtras;
                        // enqueue's return value decides whether the dispatcher must be started.
                        boolean shouldStart = SyncDispatcher.getInstance().enqueue(new SyncDispatcher.SyncTask(pendingRequest));
                        if (shouldStart) {
                            SyncDispatcher.getInstance().start();
                        }
                    }
                }
            }
            // Called whether or not the request was queued, so callers always see the failure.
            onException(error.code, error.reason);
        } else {
            onException(String.valueOf(Constants.Status.UNKNOWN.code), "unknown error");
        }
    }

    /**
     * Does nothing by default; subclasses override it to handle failures.
     */
    public void onException(String code, String message) {

    }
}
