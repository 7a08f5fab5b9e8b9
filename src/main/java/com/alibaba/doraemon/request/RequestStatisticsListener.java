package com.alibaba.doraemon.request;

/**
 * Traffic, success and failure figures of every request.
 */
public interface RequestStatisticsListener {

    void onRequestTraffic(long uploadBytes, long downloadBytes, String url);

    void onRequestSuccess(long downloadBytes, long costTime, String url);

    void onRequestFailed(long httpErrCode, long duration, String url);
}
