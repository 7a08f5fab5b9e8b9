/*
 * Request filter that applies a timeout given at construction, or 20000 by default, to each
 * request it filters.
 */
package com.alibaba.wukong.im;

import com.selrovel.idl.client.RequestContext;
import com.selrovel.idl.client.RequestFilter;

public class TimeoutRequestFilter implements RequestFilter {
    private long timeout = 20000L;

    public TimeoutRequestFilter(long timeout) {
        // A zero or negative value keeps the default of 20000.
        if(timeout > 0) {
            this.timeout = timeout;
        }
    }

    @Override
    public void filter(RequestContext requestContext) {
        requestContext.getRequestBuilder().timeout(timeout);
    }
}
