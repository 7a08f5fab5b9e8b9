/*
 * The parsed outcome of an HttpRequest: a result with its status, length and headers, or an
 * error. The listener interfaces are how a request hands either on.
 */
package com.alibaba.wukong.im;

import java.util.Map;

public class HttpResult<T> {
	public final int statusCode;
	public final T result;
	public final long length;
	public final Map<String, String> headers;
	public final RequestError error;

	private HttpResult(int statusCode, T result, long length, Map<String, String> headers, RequestError error) {
		this.statusCode = statusCode;
		this.result = result;
		this.length = length;
		this.headers = headers;
		this.error = error;
	}

	public static <T> HttpResult<T> success(int statusCode, T result, long length, Map<String, String> headers) {
		return new HttpResult<T>(statusCode, result, length, headers, null);
	}

	public static <T> HttpResult<T> error(RequestError error) {
		return new HttpResult<T>(0, null, 0, null, error);
	}

	public boolean isSuccess() {
		return error == null;
	}

	public interface ErrorListener {
		void onErrorResponse(RequestError error);
	}

	public interface ResponseListener<T> {
		void onResponse(int statusCode, T response, long length, Map<String, String> headers);

		void onProgress(long totalSize, long downloadSize);
	}
}
