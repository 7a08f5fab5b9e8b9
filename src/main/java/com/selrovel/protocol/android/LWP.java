/*
 * Entry point of the connection layer for the rest of the app. start sets up the bootstrap and
 * installs a ConnectionAgent, and ask, changeToken and logout then go through that agent. Network
 * listeners are kept in a list and given to each agent that is installed. In two-process mode,
 * onRemoteMessage and send carry messages and events from the connection process to the app
 * process's ReceiveService as service intents.
 */
package com.selrovel.protocol.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selrovel.protocol.LwpBootstrap;
import com.selrovel.protocol.android.agent.ConnectionAgent;
import com.selrovel.protocol.android.agent.TransmissionAgent;
import com.selrovel.protocol.core.BundleConverter;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Message2;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.push.PushDispatch;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * lwp 对外入口
 */
public class LWP {

    /** 分块传给另一进程时每块的大小 */
    static final int CHUNK_SIZE = 256 * 1024;

    /** 连接所在进程之外还有一个应用进程（双进程模式） */
    public static volatile boolean remote = false;

    /**
     * Null until start or setAgent runs; while it is null, ask answers with NETWORK_BROKEN.
     */
    private static volatile ConnectionAgent agent;
    private static volatile Context context;
    /**
     * Copy-on-write, so setAgent can walk the list while listeners are being added.
     */
    private static final List<NetworkListener> listeners = new CopyOnWriteArrayList<NetworkListener>();

    public enum Action {
        TOKEN_REQUIRED, TOKEN_INVALID, MESSAGE, UNKNOWN;

        /**
         * A name that matches no constant gives UNKNOWN instead of an exception.
         */
        public static Action of(String name) {
            for (Action action : values()) {
                if (action.name().equals(name)) {
                    return action;
                }
            }
            return UNKNOWN;
        }
    }

    public static void start(Application application, Context ctx, Extension extension) {
        start(application, ctx, null, extension);
    }

    /** 启动连接层，装上本进程的 agent 并打开连接 */
    public static void start(Application application, Context ctx, Class<? extends LWPService> serviceClass,
                             Extension extension) {
        // The application context is kept so it outlives the caller; ctx itself is kept only when
        // it has none.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        LwpBootstrap bootstrap = LwpBootstrap.getInstance();
        // The bootstrap must be started first, since the connection given to the agent below is
        // read from it.
        bootstrap.start(application, ctx, serviceClass, extension);
        setAgent(new TransmissionAgent(bootstrap.getConnection()));
        bootstrap.heartbeat();
    }

    public static void setAgent(ConnectionAgent connectionAgent) {
        agent = connectionAgent;
        // Listeners added before this agent existed are handed to it here.
        for (NetworkListener listener : listeners) {
            connectionAgent.setNetworkListener(listener);
        }
    }

    public static void addNetworkListener(NetworkListener listener) {
        listeners.add(listener);
        if (agent != null) {
            agent.setNetworkListener(listener);
        }
    }

    public static void ask(Request request, Reply<Response> reply) {
        // The reply is attached to the request so it travels with it to whoever answers.
        request.setReply(reply);
        ConnectionAgent current = agent;
        if (current == null) {
            if (reply != null) {
                // Without an agent the caller still gets an answer: a status-600 response built
                // for this request, delivered at once on this thread.
                reply.on(Response.response(request, Constants.Status.NETWORK_BROKEN).build());
            }
        } else {
            current.send(request);
        }
    }

    public static void changeToken(String token, Reply<Response> reply) {
        // changeToken and logout call the agent directly, so start or setAgent must have run
        // first.
        agent.changeToken(token, reply);
    }

    public static void logout() {
        agent.logout();
    }

    public static void subscribe(String pattern, Receive<Request, Response> receive) {
        PushDispatch.register(pattern, receive);
    }

    /** 连接进程把请求/响应交给应用进程的 ReceiveService */
    public static void onRemoteMessage(Message2 message) {
        Bundle bundle = BundleConverter.toBundle(message);
        byte[] payload = bundle.getByteArray("payload");
        // Payloads up to 256 KiB go in a single intent.
        if (payload == null || payload.length <= CHUNK_SIZE) {
            send(Action.MESSAGE, bundle);
            return;
        }
        String id = UUID.randomUUID().toString();
        // Rounds up: a 614400-byte payload gives (614400 + 262143) / 262144 = 3 chunks of 262144,
        // 262144 and 90112 bytes.
        int total = (payload.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
        for (int seq = 0; seq < total; seq++) {
            // Chunk 0 reuses the full bundle, so only it carries the start line, headers, id and
            // total; its payload is replaced by the first slice.
            Bundle chunk = seq == 0 ? bundle : new Bundle();
            chunk.putString("bundle-id", id);
            chunk.putInt("bundle-seq", seq);
            if (seq == 0) {
                chunk.putInt("bundle-total", total);
            }
            chunk.putByteArray("payload", Arrays.copyOfRange(payload, seq * CHUNK_SIZE,
                    Math.min(payload.length, (seq + 1) * CHUNK_SIZE)));
            send(Action.MESSAGE, chunk);
        }
    }

    /** 通知应用进程（双进程模式） */
    public static void send(Action action, Bundle extras) {
        // Does nothing unless an app process has bound to LWPService, which sets remote, and start
        // has stored a context.
        if (!remote || context == null) {
            return;
        }
        Intent intent = new Intent(context, ReceiveService.class);
        intent.setAction(action.name());
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startService(intent);
    }
}
