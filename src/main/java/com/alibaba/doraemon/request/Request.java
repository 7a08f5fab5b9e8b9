/*
 * The setters return Request, so a request can be configured in one chain before start(), and the
 * getters read those settings back. Beyond a single request, the interface joins requests into
 * named groups that can be cancelled, paused and resumed together. It also lets a UrlRewriter and
 * RequestStatisticsListeners be attached.
 */
package com.alibaba.doraemon.request;

import com.alibaba.doraemon.Priority;

import java.util.Map;

/**
 * One HTTP or local-file request of the REQUEST artifact: built with the setters, run by start(),
 * answered through its {@link ResponseReceiver}.
 */
public interface Request {

    void start();

    boolean cancel(boolean force);

    Request setRequestUrl(String url);

    Request setRequestParam(String key, String value);

    Request setRequestParams(Map<String, String> params);

    Request setRequestBody(byte[] body);

    Request setRequestPolicy(RetryPolicy retryPolicy);

    Request setCacheable(boolean cacheable);

    Request setPriority(Priority priority);

    Request setTag(int key, Object data);

    Request setCacheKey(String cacheKey);

    Request setReadCacheOnly(boolean readCacheOnly);

    Request setResponseReceiver(ResponseReceiver receiver);

    Request setCacheClient(CacheClient cacheClient);

    Request markHugeDownload();

    Priority getPriority();

    Object getTag(int key);

    String getCacheKey();

    String getRequestUrl();

    boolean isReadCacheOnly();

    boolean isHugeDownload();

    boolean isCanceled();

    boolean isCacheable();

    void addReqest2Group(String groupName);

    void removeReqFromGroup(String groupName);

    void cancelGroupRequest(boolean cancelIfNotStart);

    void pauseGroupRequset();

    void resumeGroupRequest();

    void pauseRequset();

    void resumeRequest();

    void setUrlRewriter(UrlRewriter rewriter);

    void registerStatisticsListener(RequestStatisticsListener listener);

    void unregisterStatisticsListener(RequestStatisticsListener listener);
}
