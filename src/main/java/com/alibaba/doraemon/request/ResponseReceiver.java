package com.alibaba.doraemon.request;

/**
 * Told when a request starts, how far its download is, and how it finished.
 */
public interface ResponseReceiver {

    void onRequestFinsh(Request request, Response response);

    void onRequestStarted(Request request);

    void onProgressChange(Request request, long total, long downloaded);
}
