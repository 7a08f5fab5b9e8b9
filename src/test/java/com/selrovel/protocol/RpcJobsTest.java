/*
 * Tests typed service calls made through ServiceFactory and typed pushes decoded for a
 * ReceiverMessageHandler, from the layer's start. StubRpc registers server-side answers per
 * service method; Results turns each callback into a queued value. Before each test the push
 * dispatch is cleared and subscribed to every "/s/" topic, and it is cleared again after.
 */
package com.selrovel.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.wukong.idl.auth.client.OAuthIService;
import com.alibaba.wukong.idl.auth.models.LoginModel;
import com.alibaba.wukong.idl.auth.models.OAuthModel;
import com.alibaba.wukong.idl.im.models.DevStatusModel;
import com.alibaba.wukong.idl.trace.client.AppStatusService;
import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.client.ServiceFactory;
import com.selrovel.idl.client.push.DispatchMessage;
import com.selrovel.idl.client.push.ReceiverMessageHandler;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.push.PushDispatch;
import com.selrovel.idl.service.ResultError;
import com.selrovel.pack.common.CastFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubRpc;
import stubserver.StubServer;

/** R1 typed calls and R2 typed pushes, from the connection layer's start. */
@RunWith(RobolectricTestRunner.class)
public class RpcJobsTest extends LwpTestBase {

    /**
     * Gathers call outcomes in order: results on success, ResultError on failure.
     */
    static class Results<T> implements RequestHandler<T> {
        final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();

        public void onSuccess(T result) {
            // A null result becomes the string "null", since a LinkedBlockingQueue rejects null
            // elements.
            got.add(result == null ? "null" : result);
        }

        public void caught(ResultError error, Throwable e) {
            got.add(error);
        }

        Object next() throws InterruptedException {
            return got.poll(5, TimeUnit.SECONDS);
        }
    }

    @Before
    public void subscribeDispatch() {
        DispatchMessage dispatch = DispatchMessage.DISPATCH; // subscribes once per JVM
        // Clears handlers kept from earlier tests before subscribing the shared dispatch again.
        PushDispatch.clear();
        // A regular expression, so one subscription covers every "/s/" topic.
        LWP.subscribe("/s/.*", dispatch);
    }

    @After
    public void clearDispatch() {
        PushDispatch.clear();
    }

    @Test
    public void noAuthCallBeforeLoginThenResultOrResultError() throws Exception {
        StubRpc.handle(server, OAuthIService.class, "login", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                LoginModel login = (LoginModel) args[0];
                if (!"s".equals(login.openSecret)) {
                    // A Failure thrown here reaches the client as a ResultError with this code and
                    // reason.
                    throw new StubRpc.Failure("101003", "bad secret");
                }
                OAuthModel model = new OAuthModel();
                model.openId = login.openId;
                model.accessToken = server.issueToken(String.valueOf(login.openId));
                return model;
            }
        });
        StubRpc.handle(server, AppStatusService.class, "switchTo", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) {
                return null;
            }
        });
        // Only start: login must be answered before any token is set.
        start();

        LoginModel login = new LoginModel();
        login.openId = 7L;
        login.openSecret = "bad";
        Results<OAuthModel> results = new Results<OAuthModel>();
        ServiceFactory.get(OAuthIService.class).login(login, results);
        ResultError error = (ResultError) results.next();
        assertEquals("101003", error.code);
        assertEquals("bad secret", error.reason);

        login.openSecret = "s";
        ServiceFactory.get(OAuthIService.class).login(login, results);
        OAuthModel model = (OAuthModel) results.next();
        assertEquals(Long.valueOf(7L), model.openId);

        Replies replies = new Replies();
        // The token from login authenticates the connection; switchTo below goes out only after
        // that.
        LWP.changeToken(model.accessToken, replies);
        assertEquals(200, (int) replies.next().startLine());
        Results<Void> status = new Results<Void>();
        ServiceFactory.get(AppStatusService.class).switchTo(1, status);
        assertEquals("null", status.next());
        // The body the server received decodes with the cast for null to the argument 1.
        assertEquals(1, CastFactory.getCast(null).cast(server.await("/r/AppStatus/switchTo", 0).body,
                Integer.class));
    }

    static class DevHandler extends ReceiverMessageHandler<DevStatusModel> {
        final BlockingQueue<DevStatusModel> got = new LinkedBlockingQueue<DevStatusModel>();

        DevHandler() {
            // Building a handler is all the test does to receive "r2dev" pushes; no other
            // registration is shown.
            super("r2dev", DevStatusModel.class);
        }

        @Override
        public void onReceived(DevStatusModel msg, AckCallback callback) {
            // A message without status is failed, which the server sees as a 500 ack.
            if (msg.status == null) {
                callback.failed("no status");
                return;
            }
            got.add(msg);
            callback.success();
        }
    }

    @Test
    public void typedPushDecodedFromPackOrJsonAndAcked() throws Exception {
        DevHandler handler = new DevHandler();
        startAuthed();
        DevStatusModel model = new DevStatusModel();
        model.status = 2;
        // 1L << 35 is 34359738368, above the int range, so it checks that the long survives
        // packing.
        model.time = 1L << 35;
        // The cast for "p" matches the dt "p" header of the push, while "j" pushes carry JSON
        // text.
        byte[] packed = CastFactory.getCast("p").cast(model, true);

        assertEquals(200, server.push("/s/r2dev", Collections.singletonMap("dt", "p"), packed, 5000).status());
        assertEquals(Long.valueOf(1L << 35), handler.got.poll(5, TimeUnit.SECONDS).time);
        assertEquals(200, server.push("/s/r2dev", Collections.singletonMap("dt", "j"),
                "{\"status\":3}".getBytes("UTF-8"), 5000).status());
        assertEquals(Integer.valueOf(3), handler.got.poll(5, TimeUnit.SECONDS).status);

        // "{}" leaves status null, so the handler fails it and the ack is 500.
        assertEquals(500, server.push("/s/r2dev", Collections.singletonMap("dt", "j"), "{}".getBytes("UTF-8"),
                5000).status());
        // No handler is named "r2none", so the push is refused with 400 and nothing reaches the
        // handler.
        assertEquals(400, server.push("/s/r2none", Collections.singletonMap("dt", "p"), packed, 5000).status());
        assertNull(handler.got.poll());
    }
}
