package com.alibaba.wukong.auth;

import com.selrovel.idl.client.RequestContext;
import com.selrovel.idl.client.RequestFilter;

/**
 * Request filters of the signed-in calls: packed bodies and the calls' time-out.
 */
public class AuthRequestFilters {

    private static final RequestFilter LOGIN_FILTER = new RequestFilter() {
        @Override
        public void filter(RequestContext context) {
            context.getRequestBuilder().header("dt", "p");
            context.getRequestBuilder().timeout(20000L);
        }
    };

    private AuthRequestFilters() {
    }

    public static RequestFilter loginFilter() {
        return LOGIN_FILTER;
    }
}
