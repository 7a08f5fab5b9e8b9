/*
 * Runs the two-process setup inside one JVM and drives it from the app side. LWP is started
 * against LWPService, which keeps the connection to the StubServer. The app side is a
 * ReceiveService plus a binder to a fresh LWPService. nextIntent takes from the Robolectric shadow
 * each intent started for ReceiveService, and deliver passes those intents to
 * receiveService.onStartCommand, so a reply reaches its Replies only once its intent has been
 * delivered. The first test walks through a forged token, a real token, a two-chunk echo and a
 * server push. The second starts ReceiveService with token intents when no service can be bound.
 * The third makes every call into the service throw DeadObjectException.
 */
package com.selrovel.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;

import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.LWPService;
import com.selrovel.protocol.android.Receive;
import com.selrovel.protocol.android.ReceiveService;
import com.selrovel.protocol.android.agent.AidlAgent;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * Two-process mode in one JVM: the connection lives behind LWPService, the app talks to it through
 * ReceiveService + AidlAgent; the intents the connection side starts ReceiveService with are handed
 * to it here, as Android would hand them to the app's process.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoProcessJobTest extends LwpTestBase {

    /** The app process's Extension, named in the manifest meta-data "lwp.extension". */
    public static class AppExtension extends Extension {
        /**
         * Static, so the instance built from the class name put in the meta-data records into the
         * same queue the test polls; entries are not cleared between tests.
         */
        static final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

        public AppExtension(Context context) {
            super(context);
        }

        @Override
        public List<String> noAuthUris() {
            // No URI is exempt from needing a token.
            return Collections.emptyList();
        }

        @Override
        public void tokenRequired() {
            events.add("tokenRequired");
        }

        @Override
        public void tokenInvalid() {
            events.add("tokenInvalid");
        }

        /**
         * The result is ignored; only the token events are recorded.
         */
        @Override
        public void tokenAuthResult(AuthResult result) {
        }
    }

    /**
     * Set in the first test before anything is delivered; deliver calls into it, so it must not be
     * null by then.
     */
    ReceiveService receiveService;

    /** Waits for the next intent started for ReceiveService. */
    Intent nextIntent() throws InterruptedException {
        // Wall-clock deadline of 5 seconds. getNextStartedService removes each intent it returns,
        // so intents for other components are dropped while searching.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // Nothing started yet, so wait 10 ms and poll again.
                Thread.sleep(10);
            } else if (intent.getComponent() != null
                    && ReceiveService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("no intent for ReceiveService");
    }

    /** Hands the next intents to ReceiveService, as Android does in the app's process. */
    void deliver(int count) throws InterruptedException {
        // Each expected reply or event needs exactly one intent; if count is larger than what the
        // connection side sends, nextIntent fails after its 5-second wait.
        for (int i = 0; i < count; i++) {
            receiveService.onStartCommand(nextIntent(), 0, 0);
        }
    }

    @Test
    public void appProcessAsksAndReceivesThroughTheConnectionService() throws Exception {
        // Echo handler: it answers status 200 with the request's own body.
        server.handle("/r/Echo/say", new StubServer.Handler() {
            public StubServer.Frame handle(StubServer.Conn conn, StubServer.Frame request) {
                return request.reply(200).body(request.body);
            }
        });
        // The connection side starts first and, holding no token yet, reports tokenRequired to the
        // test extension; that event is awaited before the app side is wired up.
        LWP.start(app, app, LWPService.class, extension);
        assertTrue(extension.await("tokenRequired"));
        // The binder of a newly created LWPService is registered as the answer to binding the
        // IAidlService action in this package, so the app side's bind reaches it.
        IBinder binder = Robolectric.buildService(LWPService.class).create().get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(IAidlService.class.getName()).setPackage(app.getPackageName()),
                new ComponentName(app, LWPService.class), binder);
        // The meta-data names AppExtension so ReceiveService can find the app's Extension by class
        // name.
        Bundle metaData = new Bundle();
        metaData.putString("lwp.extension", AppExtension.class.getName());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        receiveService = Robolectric.buildService(ReceiveService.class).create().get();
        // Runs the work posted to the main looper, such as the bind, before any request is made.
        shadowOf(Looper.getMainLooper()).idle();

        Replies replies = new Replies();
        // A forged token yields two intents: one carries the 401 reply and one the token-invalid
        // notice that AppExtension records.
        LWP.changeToken("forged", replies);
        deliver(2);
        assertEquals(401, (int) replies.next().startLine());
        assertEquals("tokenInvalid", AppExtension.events.poll(1, TimeUnit.SECONDS));
        // A token issued by the stub server is accepted, so its one intent carries a 200.
        LWP.changeToken(server.issueToken("u7"), replies);
        deliver(1);
        assertEquals(200, (int) replies.next().startLine());

        // 2 * 256 * 1024 - 10 = 524278 bytes, sized so that the echoed reply is expected to arrive
        // split across LWP_CHUNKS intents.
        byte[] body = new byte[LWP_CHUNKS * 256 * 1024 - 10];
        Arrays.fill(body, (byte) 'z');
        Request request = Request.newRequest("/r/Echo/say");
        request.payload(body);
        LWP.ask(request, replies);
        deliver(LWP_CHUNKS);
        assertArrayEquals(body, replies.next().payload());
        // Reflection reads ReceiveService's map of partly received bundles; it must be empty once
        // the last chunk has been joined, so nothing is left held.
        Field chunks = ReceiveService.class.getDeclaredField("bundleChunkMap");
        chunks.setAccessible(true);
        assertTrue(((Map<?, ?>) chunks.get(receiveService)).isEmpty());

        // push blocks for up to 5000 ms waiting for the app's answer, so it runs on its own thread
        // while the test delivers the forwarded intent.
        Future<StubServer.Frame> ack = Executors.newSingleThreadExecutor().submit(new Callable<StubServer.Frame>() {
            public StubServer.Frame call() throws Exception {
                return server.push("/s/app", null, "note".getBytes(), 5000);
            }
        });
        // The forwarded push is taken before subscribing, so the handler exists only on the app's
        // side of the shared JVM.
        Intent forwarded = nextIntent();
        final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
        // both "processes" share this JVM: the app's handler is added once the connection side forwarded
        LWP.subscribe("/s/app", new Receive<Request, Response>() {
            @Override
            public void apply(Request push, Callback<Response> callback) {
                got.add(new String(push.payload()));
                // This OK response is what comes back to the server as the 200 checked below.
                callback.apply(Response.response(push, Constants.Status.OK).build());
            }
        });
        receiveService.onStartCommand(forwarded, 0, 0);
        // poll without a timeout: the handler must already have run inside onStartCommand.
        assertEquals("note", got.poll());
        assertEquals(200, ack.get(5, TimeUnit.SECONDS).status());
    }

    @Test
    public void anAppWithoutAnExtensionOutlivesTokenRequests() {
        // Binding the IAidlService action fails and no extension meta-data is set, so the test
        // passes if neither onStartCommand throws.
        shadowOf(app).declareActionUnbindable(IAidlService.class.getName());
        ReceiveService service = Robolectric.buildService(ReceiveService.class).create().get();
        service.onStartCommand(new Intent(LWP.Action.TOKEN_REQUIRED.name()), 0, 0);
        service.onStartCommand(new Intent(LWP.Action.TOKEN_INVALID.name()), 0, 0);
    }

    @Test
    public void whatTheConnectionProcessCannotTakeIsAnsweredNetworkBroken() throws Exception {
        // The agent is set without a service, so the first ask waits until attachService is
        // called.
        AidlAgent agent = new AidlAgent();
        LWP.setAgent(agent);
        Replies replies = new Replies();
        LWP.ask(Request.newRequest("/r/Echo/say"), replies); // waits for the service
        // The proxy throws DeadObjectException for every method, standing for a connection process
        // that has died.
        agent.attachService((IAidlService) Proxy.newProxyInstance(IAidlService.class.getClassLoader(),
                new Class<?>[]{IAidlService.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        throw new DeadObjectException();
                    }
                }));
        // The waiting request is answered NETWORK_BROKEN once the dead service is attached; a
        // later ask and changeToken get the same status.
        assertEquals(Constants.Status.NETWORK_BROKEN, replies.next().status());
        LWP.ask(Request.newRequest("/r/Echo/say"), replies);
        assertEquals(Constants.Status.NETWORK_BROKEN, replies.next().status());
        LWP.changeToken("t", replies);
        assertEquals(Constants.Status.NETWORK_BROKEN, replies.next().status());
    }

    /**
     * Number of intents the large echo reply is expected to span.
     */
    static final int LWP_CHUNKS = 2;
}
