package com.selrovel.idl.client;

import com.selrovel.protocol.core.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link RequestHandler} that carries its call's filters, values for the call (e.g. "mid", the id
 * the request goes out under) and, once sent, the request builder.
 */
public abstract class BaseRequestHandler<T> implements RequestHandler<T> {

    private final List<RequestFilter> beforeFilters = new ArrayList<RequestFilter>();

    private final Map<String, String> values = new HashMap<String, String>();

    private Request.Builder requestBuilder;

    public void addBeforeFiler(RequestFilter filter) {
        beforeFilters.add(filter);
    }

    public List<RequestFilter> getBeforeFilters() {
        return beforeFilters;
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public Request.Builder getRequestBuilder() {
        return requestBuilder;
    }

    public void setRequestBuilder(Request.Builder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }
}
