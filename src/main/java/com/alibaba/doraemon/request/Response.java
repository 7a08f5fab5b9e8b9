package com.alibaba.doraemon.request;

import java.util.Map;

/**
 * The outcome of a {@link Request}: status, headers and body, or an error description.
 */
public interface Response {

    boolean isSuccess();

    String getErrorDescription();

    int getStatusCode();

    Map<String, String> getResponseHeaders();

    String getResponseHeader(String name);

    RequestInputStream getResponseBody();

    long dataLength();
}
