package com.selrovel.idl.client;

/**
 * Runs on a remote call's request before it is sent (headers, time-out...).
 */
public interface RequestFilter {

    void filter(RequestContext requestContext);
}
