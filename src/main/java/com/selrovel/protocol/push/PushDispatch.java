/*
 * Routes requests by URL to registered handlers, which are kept in two static maps: one keyed by
 * compiled regex and one by the literal path string. dispatch first tries an exact match on the
 * literal path. Failing that, it applies every handler whose pattern matches the whole URL, so
 * several handlers can answer one request. Responses go to the remote agent when the request
 * carries the REMOTE attribute, and otherwise to the request's reply object.
 */
package com.selrovel.protocol.push;

import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Receive;
import com.selrovel.protocol.android.agent.AidlAgent;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushDispatch {

    private static Map<Pattern, Receive<Request, Response>> handlers = new HashMap<Pattern, Receive<Request, Response>>();
    private static Map<String, Receive<Request, Response>> pathHandlers = new HashMap<String, Receive<Request, Response>>();
    /**
     * Must be set through setRemoteAgent before a request with the REMOTE attribute is dispatched,
     * since the callback uses it directly.
     */
    static AidlAgent remoteAgent;


    /**
     * Removes any earlier pattern with the same source text first, because Pattern does not
     * override equals and a second compile would otherwise leave both entries in handlers;
     * pathHandlers simply replaces by key.
     */
    public static void register(String path, Receive<Request, Response> handler) {
        Iterator<Pattern> it = handlers.keySet().iterator();
        while (it.hasNext()) {
            if (it.next().pattern().equals(path)) {
                it.remove();
            }
        }
        handlers.put(Pattern.compile(path), handler);
        pathHandlers.put(path, handler);
    }

    public static void setRemoteAgent(AidlAgent remoteAgent) {
        PushDispatch.remoteAgent = remoteAgent;
    }

    public static void clear() {
        handlers.clear();
        pathHandlers.clear();
    }

    public static boolean dispatch(final Request request) {
        boolean result = true;

        final String uri = request.url();
        boolean hit = false;
        Callback<Response> callback = new Callback<Response>() {

            @Override
            public void apply(Response response) {
                if (request.booleanAttr(Attributes.REMOTE, false)) {
                    remoteAgent.sendResponse(response);
                } else {
                    // For local requests only responses whose start line is 200 or more reach the
                    // reply; remote requests forward every response.
                    if (response.startLine() >= 200) {
                        request.getReply().on(response);
                    }
                }
            }
        };
        // An exact literal match wins outright, and no pattern is consulted for that request.
        Receive<Request, Response> stickyReceive = pathHandlers.get(uri);
        if (stickyReceive != null) {
            stickyReceive.apply(request, callback);
        } else {
            // The loop continues after a hit, so every matching pattern's handler receives the
            // same request and callback, in HashMap iteration order.
            for (Pattern pattern : handlers.keySet()) {
                Matcher m = pattern.matcher(uri);
                if (m.matches()) {
                    hit = true;
                    handlers.get(pattern).apply(request, callback);
                }
            }
            if (!hit && !LWP.remote) {
                callback.apply(Response.response(request, Constants.Status.BAD_REQUEST).build());
            }
            // With LWP.remote false this is always true, because BAD_REQUEST was already sent;
            // with it true, false means no handler took the request.
            result = (hit || !LWP.remote);
        }
        return result;
    }
}
