/*
 * One HTTP request of the engine: URL, parameters or body, retry policy, cache settings and the
 * listeners its result goes to. Subclasses turn the raw NetworkResponse into their result type.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.RetryPolicy;

import java.util.HashMap;
import java.util.Map;

public abstract class HttpRequest<T> {
	private String url;
	private String cacheKey;
	/**
	 * Parameters only accumulate: setParam and setParams add or overwrite keys and never clear the
	 * map, and getParams hands out the live map itself.
	 */
	private final Map<String, String> params = new HashMap<String, String>();
	private byte[] body;
	private RetryPolicy retryPolicy;
	/**
	 * This is off by default; InternalRequest writes a body to the engine cache only when it is
	 * on.
	 */
	private boolean shouldCache = false;
	private boolean canceled;
	private CacheClient cacheClient;
	/**
	 * This is the BaseRequest that InternalRequest passes to the CacheClient when it reads or
	 * saves data.
	 */
	private BaseRequest client;
	private HttpResult.ErrorListener errorListener;
	private HttpResult.ResponseListener<T> responseListener;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setParam(String key, String value) {
		params.put(key, value);
	}

	public void setParams(Map<String, String> params) {
		// A null map is ignored, and an incoming key replaces any earlier value for it.
		if (params != null) {
			this.params.putAll(params);
		}
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public byte[] getBody() {
		return body;
	}

	public void setRetryPolicy(RetryPolicy retryPolicy) {
		this.retryPolicy = retryPolicy;
	}

	public RetryPolicy getRetryPolicy() {
		return retryPolicy;
	}

	public boolean shouldCache() {
		return shouldCache;
	}

	public void setShouldCache(boolean shouldCache) {
		this.shouldCache = shouldCache;
	}

	/**
	 * The URL unless a key was set.
	 */
	public String getCacheKey() {
		return cacheKey != null ? cacheKey : url;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	public CacheClient getCacheClient() {
		return cacheClient;
	}

	public void setCacheClient(CacheClient cacheClient) {
		this.cacheClient = cacheClient;
	}

	public BaseRequest getClient() {
		return client;
	}

	public void setClient(BaseRequest client) {
		this.client = client;
	}

	public void setErrorListener(HttpResult.ErrorListener listener) {
		this.errorListener = listener;
	}

	public void setResponseListener(HttpResult.ResponseListener<T> listener) {
		this.responseListener = listener;
	}

	public int getTrafficStatsTag() {
		// The tag is derived from the URL, so requests to the same URL share a tag; a request
		// without a URL uses 0.
		return url == null ? 0 : url.hashCode();
	}

	public void addMarker(String marker) {
		RequestLogger.debug("%s %s", marker, url);
	}

	public void finish(String marker) {
		addMarker(marker);
	}

	public void cancel() {
		// This only sets the flag; the deliver methods below do not check it, so whoever delivers
		// must consult isCanceled.
		canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void markDelivered() {
		addMarker("response-delivered");
	}

	/**
	 * A subclass turns the raw response into a success or an error result; InternalRequest also
	 * saves the body to its caches while parsing.
	 */
	public abstract HttpResult<T> parseNetworkResponse(NetworkResponse response);

	/**
	 * By default the error is passed on unchanged, and subclasses may rewrite or wrap it.
	 */
	public RequestError parseNetworkError(RequestError error) {
		return error;
	}

	@SuppressWarnings("unchecked")
	void deliverResponse(HttpResult<?> result) {
		if (responseListener != null) {
			// The cast is unchecked: it assumes the result came from this request's own
			// parseNetworkResponse and so holds a T. With no listener set, the response is
			// dropped.
			responseListener.onResponse(result.statusCode, (T) result.result, result.length, result.headers);
		}
	}

	void deliverError(RequestError error) {
		if (errorListener != null) {
			errorListener.onErrorResponse(error);
		}
	}

	void deliverProgress(long totalSize, long downloadSize) {
		// Progress goes to the response listener rather than a separate one, and it is dropped
		// when none is set.
		if (responseListener != null) {
			responseListener.onProgress(totalSize, downloadSize);
		}
	}
}
