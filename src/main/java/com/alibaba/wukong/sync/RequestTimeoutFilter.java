/*
 * Singleton request filter that stamps every outgoing request with a fixed header and picks its
 * timeout from the connection state held by ConnectionManager.
 */
package com.alibaba.wukong.sync;

import com.selrovel.idl.client.RequestContext;
import com.selrovel.idl.client.RequestFilter;
import com.selrovel.protocol.core.Request;

public class RequestTimeoutFilter implements RequestFilter {

    private RequestTimeoutFilter() {
    }

    static class InstanceHolder {
        public static RequestTimeoutFilter instance = new RequestTimeoutFilter();
    }

    public static RequestTimeoutFilter getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void filter(RequestContext requestContext) {
        Request.Builder builder = requestContext.getRequestBuilder();
        // This header is added on every request, whatever the connection state.
        builder.header("dt", "p");

        // Requests fail fast while the connection is down.
        if (ConnectionManager.getInstance().isConnected()) {
            // The flag is read when the filter runs, so a request filtered just before a reconnect
            // still gets the short value.
            builder.timeout(20000);
        } else {
            builder.timeout(100);
        }
    }

}
