/*
 * Tests pushes from server to client: a subscribed topic gets its payload and acks with the status
 * the handler returns, while unknown topics and commands get 400. Pushes to "/push/lwp" are
 * commands named by the "cmd" header that change Config and device storage; static Config values
 * changed here are put back in finally. The aladdin test points the next connection at a second
 * StubServer.
 */
package com.selrovel.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Receive;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;
import com.selrovel.protocol.log.FileLogger;
import com.selrovel.protocol.util.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest extends LwpTestBase {

    @Test
    public void pushIsHandledAndAckedAndUnknownTopicsRefused() throws Exception {
        final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
        LWP.subscribe("/s/chat", new Receive<Request, Response>() {
            @Override
            public void apply(Request request, Callback<Response> callback) {
                got.add(new String(request.payload()));
                // Whatever status the handler gives back is the status of the server's ack.
                callback.apply(Response.response(request, Constants.Status.OK).build());
            }
        });
        startAuthed();

        StubServer.Frame ack = server.push("/s/chat", Collections.singletonMap("dt", "p"), "hello".getBytes(), 5000);
        assertEquals(200, ack.status());
        assertEquals("hello", got.poll());

        // No subscription matches "/s/nobody", so the push is refused with 400.
        assertEquals(400, server.push("/s/nobody", null, null, 5000).status());
    }

    @Test
    public void logAndConfCommandsRunAndAnswer() throws Exception {
        startAuthed();
        try {
            StubServer.Frame ack = server.push("/push/lwp", Collections.singletonMap("cmd", "log"),
                    "setLevel WARN".getBytes(), 5000);
            assertEquals(200, ack.status());
            assertEquals("setLevel WARN execute done", ack.bodyText());
            // "setLevel WARN" changes the static file log level, which finally resets to INFO.
            assertEquals(FileLogger.Level.WARN, Config.FILE_LOG_LEVEL);

            ack = server.push("/push/lwp", Collections.singletonMap("cmd", "conf"), "lwp_up_ver 1".getBytes(), 5000);
            assertEquals(200, ack.status());
            assertEquals(1, Config.MAX_RETRY_COUNT);
            // "lwp_up_ver 1" sets MAX_RETRY_COUNT and stores the value in DeviceInfo; -1 is
            // returned only if the key is absent.
            assertEquals(1, DeviceInfo.getInt("lwp_up_ver", -1));

            assertEquals(400, server.push("/push/lwp", Collections.singletonMap("cmd", "nope"), null, 5000).status());
        } finally {
            // Resets to these fixed values, not to values saved at the start of the test.
            Config.FILE_LOG_LEVEL = FileLogger.Level.INFO;
            Config.MAX_RETRY_COUNT = 2;
        }
    }

    @Test
    public void aladdinCommandMovesTheNextConnectionToTheNewAddresses() throws Exception {
        // With no fixed URI the layer uses the VIP endpoint to find addresses, which the aladdin
        // command can then replace.
        extension.fixed = null;
        extension.vip = server.startVipEndpoint();
        StubServer other = new StubServer();
        try {
            startAuthed();
            // The second server is told to accept the token the first /reg carried, so the moved
            // connection can register with it.
            other.acceptToken(server.await("/reg", 0).header("token"), "u1");

            StubServer.Frame ack = server.push("/push/lwp", Collections.singletonMap("cmd", "aladdin"),
                    ("uris " + other.uri()).getBytes(), 5000);
            assertEquals(200, ack.status());
            // The ack echoes the new address list.
            assertTrue(ack.bodyText().contains(other.uri().toString()));

            server.dropConnections();
            // After the drop, the next registration must arrive at the second server.
            assertNotNull(other.await("/reg", 5000));
        } finally {
            other.close();
        }
    }
}
