/*
 * Immutable result of a network call: status, success flag, body, an internal error code and
 * headers, plus a lookup that turns the error code into a message.
 */
package com.alibaba.wukong.im;

import java.util.Map;

/**
 * Data and headers returned from {@link Network#performRequest(HttpRequest)}.
 */
public class NetworkResponse {
	/**
	 * Creates a new network response.
	 * @param statusCode the HTTP status code
	 * @param isSuccess whether the request succeeded
	 * @param data Response body
	 * @param errorCode error code
	 * @param headers Headers returned with this response, or null for none
	 */
	public NetworkResponse(int statusCode, boolean isSuccess, byte[] data, int errorCode, Map<String, String> headers) {
		this.statusCode = statusCode;
		this.success = isSuccess;
		this.errorCode = errorCode;
		this.data = data;
		this.headers = headers;
	}

	public final boolean success;
	public final int statusCode;
	public final int errorCode;
	public final byte[] data;
	public final Map<String, String> headers;
	
	/**
	 * Codes 1 to 8 have fixed messages. Any other code, such as the 0 that NetworkDispatcher uses
	 * for its synthetic cache response, gives an empty string.
	 */
	public String getErrorMessage() {
		switch (errorCode) {
			case 1:
				return "request save data error!";
			case 2:
				return "request get content error !";
			case 3:
				return "request is cancel";
			case 4:
				return "request io exception";
			case 5:
				return "request not modified";
			case 6:
				return "Content-Range Header is invalid";
			case 7:
				return "Authentication failed";
			case 8:
				return "response get error content type!";
		}
		
		return "";
	}
}
