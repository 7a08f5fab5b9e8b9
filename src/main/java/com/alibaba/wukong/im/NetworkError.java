/*
 * Network failure error, built plain or from a cause; it is a subtype of AuthFailureError.
 */
package com.alibaba.wukong.im;

@SuppressWarnings("serial")
public class NetworkError extends AuthFailureError {
	public NetworkError() {
	}

	public NetworkError(Throwable e) {
		super(e);
	}
}
