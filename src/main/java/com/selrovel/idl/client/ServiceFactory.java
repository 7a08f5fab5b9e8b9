/*
 * Turns a remote service interface into a proxy whose calls become protocol requests. get builds
 * one proxy per interface and caches it, and every call then goes through Invoker.invoke. invoke
 * takes the handler from the last argument, lets its filters shape the request, packs the other
 * arguments with the Cast chosen by the dt header, and hands the request to LWP.ask. The answer
 * comes back on the Reply callback, where deliver chooses onSuccess or caught by status code.
 */
package com.selrovel.idl.client;

import com.alibaba.wukong.sync.SyncUtils;
import com.selrovel.idl.NoAuth;
import com.selrovel.idl.service.ResultError;
import com.selrovel.pack.common.Cast;
import com.selrovel.pack.common.CastFactory;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out a remote service interface ({@link com.selrovel.idl.service.SClient}): each call
 * {@code method(args..., RequestHandler<T>)} runs the handler's filters, goes out as a request to
 * /r/&lt;Name&gt;/&lt;method&gt; with the other arguments packed one after another, and its answer
 * comes back to the handler: 200 unpacked as T, 500 as the packed ResultError, any other status as a
 * ResultError of that code.
 */
public final class ServiceFactory {

    /**
     * One proxy per interface class, built on the first get and reused afterwards.
     */
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<Class<?>, Object>();

    private ServiceFactory() {
    }

    public static <T> T get(Class<T> clazz) {
        Object service = SERVICES.get(clazz);
        if (service == null) {
            // The proxy implements only the given interface and is loaded by that interface's
            // class loader.
            service = Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] {clazz}, new Invoker(clazz));
            SERVICES.put(clazz, service);
        }
        return clazz.cast(service);
    }

    private static final class Invoker implements InvocationHandler {

        private final Class<?> clazz;

        Invoker(Class<?> clazz) {
            this.clazz = clazz;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // equals, hashCode and toString also arrive here; equals compares proxies by identity,
            // and the others run on the Invoker itself.
            if (method.getDeclaringClass() == Object.class) {
                if ("equals".equals(method.getName())) {
                    return proxy == args[0];
                }
                return method.invoke(this, args);
            }
            int last = args.length - 1;
            final RequestHandler<Object> handler = (RequestHandler<Object>) args[last];
            // The result type comes from the handler parameter's type argument, e.g. a last
            // parameter of RequestHandler<List<Long>> yields List<Long> for unpacking the answer.
            final Type resultType = ((ParameterizedType) method.getGenericParameterTypes()[last]).getActualTypeArguments()[0];

            Request.Builder builder = Request.request(SyncUtils.buildServicePath(clazz, method.getName()));
            String mid = null;
            if (handler instanceof BaseRequestHandler) {
                BaseRequestHandler<Object> base = (BaseRequestHandler<Object>) handler;
                base.setRequestBuilder(builder);
                RequestContext context = new RequestContext(builder);
                // Filters run before the payload is packed, so a dt header set by a filter decides
                // the encoding below.
                for (RequestFilter filter : base.getBeforeFilters()) {
                    filter.filter(context);
                }
                mid = base.get("mid");
            }
            List<String> dt = builder.headers("dt");
            Cast cast = CastFactory.getCast(dt == null || dt.isEmpty() ? null : dt.get(0));
            // The handler is left out; only the arguments before it are packed, one after another.
            builder.payload(cast.cast(Arrays.copyOf(args, last), false));

            Request request = builder.build();
            // A mid stored on the handler sends the request under that id with sequence 0;
            // otherwise a fresh id is made.
            request.setMessageID(mid != null ? new MessageID(mid, 0) : MessageID.newMid());
            if (method.isAnnotationPresent(NoAuth.class)) {
                request.attr(Attributes.NO_AUTH).set(true);
            }
            LWP.ask(request, new Reply<Response>() {
                @Override
                public void on(Response response) {
                    deliver(handler, resultType, response);
                }
            });
            // The call returns at once; the result reaches the handler later through deliver.
            return null;
        }
    }

    static void deliver(RequestHandler<Object> handler, Type resultType, Response response) {
        Cast cast = CastFactory.getCast(response.header("dt"));
        // A missing payload is read as an empty body, so an error status without a body still gets
        // a reason string.
        byte[] body = response.payload() == null ? new byte[0] : response.payload();
        int code = response.startLine();
        Object result;
        ResultError error;
        try {
            if (code == Constants.Status.OK.code) {
                result = cast.cast(body, resultType);
                error = null;
            } else if (code == Constants.Status.INTERNAL_SERVER_ERROR.code) {
                result = null;
                error = (ResultError) cast.cast(body, ResultError.class);
            } else {
                result = null;
                // E.g. status 404 with body "not found" becomes ResultError("404", "not found").
                error = new ResultError(String.valueOf(code), new String(body, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // A body that cannot be unpacked is reported with the UNKNOWN code, -1, and the
            // exception's message.
            handler.caught(new ResultError(String.valueOf(Constants.Status.UNKNOWN.code), e.getMessage()), e);
            return;
        }
        // The handler is called outside the try, so an exception thrown by onSuccess or caught
        // does not lead to a second caught call.
        if (error == null) {
            handler.onSuccess(result);
        } else {
            handler.caught(error, null);
        }
    }
}
