/*
 * Singleton request filter that adds header dt=p and a 20000 timeout to every request it sees;
 * RpcRequestHandler installs it on each handler.
 */
package com.alibaba.wukong.im;

import com.selrovel.idl.client.RequestContext;
import com.selrovel.idl.client.RequestFilter;

public class DefaultRequestFilter implements RequestFilter {
    private static DefaultRequestFilter instance = null;

    public static DefaultRequestFilter getInstance() {
        if(instance == null) {
            instance = new DefaultRequestFilter();
        }
        return instance;
    }

    private DefaultRequestFilter() {}

    @Override
    public void filter(RequestContext requestContext) {
        requestContext.getRequestBuilder().header("dt", "p");
        // Same 20000 value that TimeoutRequestFilter uses as its default.
        requestContext.getRequestBuilder().timeout(20000L);
    }

}
