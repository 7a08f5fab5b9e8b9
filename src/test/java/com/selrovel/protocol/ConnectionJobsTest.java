/*
 * Drives the connection layer end to end against a StubServer: first connect and its headers,
 * heartbeats, stop, reconnects after dropped sockets, missed pings and network loss, device and
 * token auth, and request/reply through LWP.ask. Every test brings the layer up with LwpTestBase's
 * start or startAuthed, then waits on Events, Replies, TestExtension or server.await, all with
 * bounded timeouts, because each outcome arrives on other threads. The heartbeat-timeout test
 * changes the static Config.PING_INTERVAL and puts it back in a finally block, since static fields
 * outlive the test.
 */
package com.selrovel.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.util.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest extends LwpTestBase {

    @Test
    public void startConnectsHeartbeatsAndStops() throws Exception {
        start();
        // Moves Robolectric's shadow clock on three minutes before heartbeat is called, so the
        // heartbeat runs against a clock that has moved on without the test waiting in real time.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        LwpBootstrap.getInstance().heartbeat();

        // Waits up to 5000 ms for the first "/!" frame; await returns null on timeout, which the
        // next assert turns into a failure.
        StubServer.Frame ping = server.await("/!", 5000);
        assertNotNull(ping);
        // The ping's mid header must be "0 0"; the retry test below tells a first send from a
        // resend by the last field of mid.
        assertEquals("0 0", ping.header("mid"));
        StubServer.Conn conn = server.connections().get(0);
        // The connection's cache headers must carry what TestExtension.cacheHeaders and vhost
        // return, "k1" and "test".
        assertEquals("k1", conn.cacheHeaders.get("app-key"));
        assertEquals("test", conn.cacheHeaders.get("vhost"));

        LwpBootstrap.getInstance().stop();
        // stop closes the socket asynchronously, so the test polls every 10 ms for up to 5 s
        // instead of checking once.
        long end = System.currentTimeMillis() + 5000;
        while (!conn.closed && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(conn.closed);
        Thread.sleep(2500); // the reconnect loop would have opened another by now
        // Exactly one connection ever opened shows that stop also ends reconnecting, not just the
        // current socket.
        assertEquals(1, server.connections().size());
    }

    @Test
    public void addressesCachedBeforeARestartAreLookedUpAgainOnceExpired() throws Exception {
        StubServer gone = new StubServer();
        gone.close();
        DeviceInfo.init(app);
        DeviceInfo.putString("sc_h", gone.uri() + "\n");
        DeviceInfo.putString("sc_e", String.valueOf(System.currentTimeMillis() - 1000));
        extension.fixed = null;
        extension.vip = server.startVipEndpoint();
        start();
    }

    @Test
    public void reconnectsAfterServerDropsTheConnection() throws Exception {
        // The listener is added before startAuthed so it cannot miss the first "connected".
        Events events = new Events();
        LWP.addNetworkListener(events);
        startAuthed();
        assertTrue(events.await("connected"));

        server.dropConnections();
        // Events.await drops non-matching events while it searches, so "disconnected" must come
        // before the second "connected" for both waits to pass.
        assertTrue(events.await("disconnected"));
        assertTrue(events.await("connected"));
        // The server counts /reg frames from 1 and the timeout 0 means no waiting: the
        // registration after the drop must carry the same token as the first one.
        assertEquals(server.await("/reg", 1, 0).header("token"), server.await("/reg", 2, 0).header("token"));
    }

    @Test
    public void aListenerAddedAfterAuthIsToldItIsConnected() throws Exception {
        Events first = new Events();
        LWP.addNetworkListener(first);
        startAuthed();
        assertTrue(first.await("connected"));

        Events late = new Events();
        LWP.addNetworkListener(late);
        // A listener added after the connection is up must still be told "connected", so the layer
        // reports its current state to late listeners.
        assertTrue(late.await("connected"));
    }

    @Test
    public void unansweredHeartbeatClosesAndReconnects() throws Exception {
        server.handle("/!", new StubServer.Handler() {
            public StubServer.Frame handle(StubServer.Conn conn, StubServer.Frame request) {
                // Returning null sends no reply, so every ping goes unanswered.
                return null;
            }
        });
        Events events = new Events();
        LWP.addNetworkListener(events);
        long pingInterval = Config.PING_INTERVAL;
        // The saved interval is put back in finally so later tests see the normal value even if an
        // assert fails here.
        Config.PING_INTERVAL = 200;
        try {
            startAuthed();
            ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
            LwpBootstrap.getInstance().heartbeat();
            assertNotNull(server.await("/!", 5000));
            assertTrue(events.await("disconnected"));
            // A second /reg within 5 s shows that a new connection was opened and registered after
            // the unanswered ping.
            assertNotNull(server.await("/reg", 2, 5000));
        } finally {
            Config.PING_INTERVAL = pingInterval;
        }
    }

    @Test
    public void networkLossClosesAndNetworkReturnReconnects() throws Exception {
        Events events = new Events();
        LWP.addNetworkListener(events);
        startAuthed();
        assertTrue(events.await("connected"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored after the loss is simulated.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();

        // Robolectric's shadow reports no active network; the broadcast then tells the layer, and
        // idling the main looper delivers it to receivers before the test waits.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.await("disconnected"));

        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.await("connected"));
        // The second /reg shows the layer reconnected and registered again once the network
        // returned.
        assertNotNull(server.await("/reg", 2, 5000));
    }

    @Test
    public void deviceAuthSignsWithTheAppSecret() throws Exception {
        // The client's secret must match what the server has for app key "k1" for device auth to
        // pass.
        extension.secret = "s3cret";
        server.appSecret("k1", "s3cret");
        start();
        // TestExtension records deviceAuthResult as "device " plus the result, so "device OK" is
        // that callback's text.
        assertTrue(extension.await("device OK"));
        assertTrue(server.connections().get(0).deviceAuthed);
    }

    @Test
    public void askGetsTheReplyWithLargeBodiesZipped() throws Exception {
        server.handle("/r/Echo/say", new StubServer.Handler() {
            public StubServer.Frame handle(StubServer.Conn conn, StubServer.Frame request) {
                // Echoes the request body so the client's payload can be compared byte for byte.
                return request.reply(200).body(request.body);
            }
        });
        startAuthed();
        // 2000 bytes of 'a' is large enough that the client sends the body compressed, which the
        // "zip" header checked below shows.
        byte[] body = new byte[2000];
        Arrays.fill(body, (byte) 'a');
        Request request = Request.newRequest("/r/Echo/say");
        request.payload(body);
        Replies replies = new Replies();

        LWP.ask(request, replies);
        Response response = replies.next();
        assertEquals(200, (int) response.startLine());
        assertArrayEquals(body, response.payload());
        // The echoed payload matching while the server saw zip "true" shows compression on the
        // wire is undone before the caller gets the response.
        assertEquals("true", server.await("/r/Echo/say", 0).header("zip"));
    }

    @Test
    public void askTimesOutWhenNoReplyComes() throws Exception {
        server.handle("/r/Slow/wait", new StubServer.Handler() {
            public StubServer.Frame handle(StubServer.Conn conn, StubServer.Frame request) {
                return null;
            }
        });
        startAuthed();
        Replies replies = new Replies();
        // The 300 given to Request.request is the only limit here; the reply must be a
        // REQUEST_TIMEOUT status well inside Replies' 5-second wait.
        LWP.ask(Request.request("/r/Slow/wait", 300), replies);
        assertEquals(Constants.Status.REQUEST_TIMEOUT, replies.next().status());
    }

    @Test
    public void requestsWaitForAuthUnlessTheyNeedNone() throws Exception {
        server.handle("/r/Open/ping", new StubServer.Handler() {
            public StubServer.Frame handle(StubServer.Conn conn, StubServer.Frame request) {
                return request.reply(200);
            }
        });
        server.handle("/r/Closed/get", new StubServer.Handler() {
            public StubServer.Frame handle(StubServer.Conn conn, StubServer.Frame request) {
                return request.reply(200);
            }
        });
        // Only start, so no token is set yet when both requests are sent.
        start();
        Replies closed = new Replies();
        Replies open = new Replies();
        LWP.ask(Request.newRequest("/r/Closed/get"), closed);
        // "/r/Open/ping" is the one URI TestExtension.noAuthUris lists, so it may go out before
        // auth.
        LWP.ask(Request.newRequest("/r/Open/ping"), open);

        assertEquals(200, (int) open.next().startLine());
        // The server must not receive the closed request within 300 ms while the connection has no
        // token.
        assertNull(server.await("/r/Closed/get", 300));
        // The token reply goes to a throwaway Replies; the request held back until now is what
        // this test checks.
        LWP.changeToken(server.issueToken("u1"), new Replies());
        assertEquals(200, (int) closed.next().startLine());
    }

    @Test
    public void sentRequestFailsOnDisconnectUnlessMarkedForRetry() throws Exception {
        server.handle("/r/Flaky/get", new StubServer.Handler() {
            public StubServer.Frame handle(StubServer.Conn conn, StubServer.Frame request) throws Exception {
                // Tells a first send (mid ending " 0") from a resend; only first sends get the
                // slow close.
                if (request.header("mid").endsWith(" 0")) {
                    Thread.sleep(300); // the client is done writing: the request counts as sent, not as half-written
                    conn.close();
                    return null;
                }
                return request.reply(200);
            }
        });
        startAuthed();
        Replies once = new Replies();
        LWP.ask(Request.newRequest("/r/Flaky/get"), once);
        // Without the RETRY attribute a request already sent when the connection closes fails with
        // NETWORK_BROKEN and is not resent.
        assertEquals(Constants.Status.NETWORK_BROKEN, once.next().status());

        Replies retried = new Replies();
        Request request = Request.newRequest("/r/Flaky/get");
        request.attr(Attributes.RETRY).set(true);
        LWP.ask(request, retried);
        assertEquals(200, (int) retried.next().startLine());
        // The server numbers frames per URI from 1: the third one is the retried request's resend,
        // whose mid ends " 1" and which the handler answers.
        assertTrue(server.await("/r/Flaky/get", 3, 0).header("mid").endsWith(" 1"));
    }

    @Test
    public void tokenAuthAcceptsIssuedTokenAndRefusesOthers() throws Exception {
        start();
        Replies replies = new Replies();

        LWP.changeToken("forged", replies);
        // An unknown token gets 401 and the extension's tokenInvalid callback.
        assertEquals(401, (int) replies.next().startLine());
        assertTrue(extension.await("tokenInvalid"));

        LWP.changeToken(server.issueToken("u42"), replies);
        Response ok = replies.next();
        assertEquals(200, (int) ok.startLine());
        assertTrue(extension.await("token OK"));
        // A token issued for "u42" sets Config._UID to that user.
        assertEquals("u42", Config._UID);
        // No third /reg within 200 ms: the token changes here add no further registration.
        assertNull(server.await("/reg", 3, 200));
    }
}
