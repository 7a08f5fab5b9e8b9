/*
 * Stand-in for the remote side of the typed calls (the real services cannot be had here): registers on a
 * StubServer the handler of "/r/<Name>/<method>" for a method of an idl client interface. The body is read
 * back into the method's parameter types (all but the last, the RequestHandler) with the project's own
 * Cast of the request's dt header; the answer is the packed result (200, an empty body for null), or, when
 * the call throws a Failure, the packed ResultError with status 500. push() sends a packed model as a push.
 */
package stubserver;

import com.alibaba.wukong.sync.SyncUtils;
import com.selrovel.idl.service.ResultError;
import com.selrovel.pack.common.Cast;
import com.selrovel.pack.common.CastFactory;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;

public final class StubRpc {

    /** The server's side of one remote method. */
    public interface Call {
        Object answer(StubServer.Conn conn, Object[] args) throws Exception;
    }

    /** Thrown by a Call to answer with a ResultError. */
    public static class Failure extends Exception {
        public final String code;

        public Failure(String code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    private StubRpc() {
    }

    /** Pushes a model, packed, to the client's master connection ("/s/<topic>"); returns the ack. */
    public static StubServer.Frame push(StubServer server, String uri, Object model) throws Exception {
        return server.push(uri, java.util.Collections.singletonMap("dt", "p"), CastFactory.getCast("p").cast(model, true),
                5000);
    }

    public static void handle(StubServer server, Class<?> service, String method, final Call call) {
        Method found = null;
        for (Method m : service.getMethods()) {
            if (m.getName().equals(method)) {
                found = m;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException(service.getName() + " has no " + method);
        }
        Type[] all = found.getGenericParameterTypes();
        final Type[] types = Arrays.copyOf(all, all.length - 1);
        server.handle(SyncUtils.buildServicePath(service, method), new StubServer.Handler() {
            public StubServer.Frame handle(StubServer.Conn conn, StubServer.Frame request) throws Exception {
                Cast cast = CastFactory.getCast(request.header("dt"));
                Object[] args = types.length == 0 ? new Object[0]
                        : cast.cast(request.body == null ? new byte[0] : request.body, types);
                try {
                    Object result = call.answer(conn, args);
                    return request.reply(200).body(result == null ? new byte[0] : cast.cast(result, true));
                } catch (Failure f) {
                    return request.reply(500).body(cast.cast(new ResultError(f.code, f.getMessage()), true));
                }
            }
        });
    }
}
