/*
 * Registered through LWP.subscribe for a pattern; apply gets the request and answers through the
 * callback.
 */
package com.selrovel.protocol.android;

import com.selrovel.protocol.lang.Callback;

public interface Receive<Q, P> {

    void apply(Q request, Callback<P> callback);
}
