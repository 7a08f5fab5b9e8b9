/*
 * Contract for running one HTTP request and returning its raw result, failing with RequestError.
 */
package com.alibaba.wukong.im;

public interface Network {
	NetworkResponse performRequest(HttpRequest<?> request) throws RequestError;
}
