/*
 * Failure of one HTTP request, carrying the network response when there was one.
 */
package com.alibaba.wukong.im;

@SuppressWarnings("serial")
public class RequestError extends Exception {
	public final NetworkResponse networkResponse;

	public RequestError() {
		networkResponse = null;
	}

	public RequestError(String message) {
		super(message);
		networkResponse = null;
	}

	public RequestError(Throwable cause) {
		super(cause);
		networkResponse = null;
	}

	public RequestError(NetworkResponse response) {
		super(response == null ? null : "http status " + response.statusCode + " " + response.getErrorMessage());
		networkResponse = response;
	}
}
