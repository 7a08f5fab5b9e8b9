/*
 * RequestError subtype for failed authentication, built with nothing, a cause, or the failing
 * response.
 */
package com.alibaba.wukong.im;

@SuppressWarnings("serial")
public class AuthFailureError extends RequestError {
	public AuthFailureError() {
	}

	public AuthFailureError(Throwable e) {
		super(e);
	}

	public AuthFailureError(NetworkResponse response) {
		super(response);
	}
}
