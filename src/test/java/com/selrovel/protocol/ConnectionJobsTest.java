package com.selrovel.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.core.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {

    StubServer server;
    TestExtension extension;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        extension = new TestExtension(server.uri());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        LwpBootstrap.getInstance().stop();
        server.close();
    }

    /** Starts the layer and waits until the master connection asks for a token. */
    void start() throws Exception {
        LWP.start(app, app, extension);
        assertTrue(extension.await("tokenRequired"));
    }

    @Test
    public void startConnectsHeartbeatsAndStops() throws Exception {
        start();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        LwpBootstrap.getInstance().heartbeat();

        StubServer.Frame ping = server.await("/!", 5000);
        assertNotNull(ping);
        assertEquals("0 0", ping.header("mid"));
        StubServer.Conn conn = server.connections().get(0);
        assertEquals("k1", conn.cacheHeaders.get("app-key"));
        assertEquals("test", conn.cacheHeaders.get("vhost"));

        LwpBootstrap.getInstance().stop();
        long end = System.currentTimeMillis() + 5000;
        while (!conn.closed && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(conn.closed);
    }

    @Test
    public void tokenAuthAcceptsIssuedTokenAndRefusesOthers() throws Exception {
        start();
        Replies replies = new Replies();

        LWP.changeToken("forged", replies);
        assertEquals(401, (int) replies.next().startLine());
        assertTrue(extension.await("tokenInvalid"));

        LWP.changeToken(server.issueToken("u42"), replies);
        Response ok = replies.next();
        assertEquals(200, (int) ok.startLine());
        assertTrue(extension.await("token OK"));
        assertEquals("u42", Config._UID);
        assertNull(server.await("/reg", 3, 200));
    }
}
