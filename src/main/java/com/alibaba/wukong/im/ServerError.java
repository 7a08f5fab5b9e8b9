/*
 * RequestError for a server-side failure, optionally carrying the response.
 */
package com.alibaba.wukong.im;

@SuppressWarnings("serial")
public class ServerError extends RequestError {
	public ServerError() {
	}

	public ServerError(NetworkResponse networkResponse) {
		super(networkResponse);
	}
}
