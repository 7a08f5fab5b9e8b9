package com.selrovel.idl.client;

import com.selrovel.protocol.core.Request;

/**
 * What a {@link RequestFilter} sees of a remote call: the request being built.
 */
public class RequestContext {

    private final Request.Builder requestBuilder;

    public RequestContext(Request.Builder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }

    public Request.Builder getRequestBuilder() {
        return requestBuilder;
    }
}
