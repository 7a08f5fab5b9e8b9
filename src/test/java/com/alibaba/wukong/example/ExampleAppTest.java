/*
 * Starts a local StubServer with one account, then points the example app at it through the
 * "wukong.server" system property and the LogUploader host and port. These are static,
 * process-wide settings, so they are set in @BeforeClass, before Robolectric creates ExampleApp
 * for the test. The test then drives the main looper until the app publishes its session string.
 * After all tests, the bootstrap is stopped, push handlers are cleared and the server is closed.
 */
package com.alibaba.wukong.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selrovel.protocol.LwpBootstrap;
import com.selrovel.protocol.log.LogUploader;
import com.selrovel.protocol.push.PushDispatch;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubAuth;
import stubserver.StubServer;

/** Runs the README's example: the stand-in server, then the example app under Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleAppTest {

    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
        new StubAuth(server).account(1001L, "secret");
        System.setProperty("wukong.server", server.uri().toString());
        LogUploader.host = "127.0.0.1";
        LogUploader.port = server.reportPort();
    }

    @AfterClass
    public static void stopServer() {
        LwpBootstrap.getInstance().stop();
        PushDispatch.clear();
        server.close();
    }

    @Test
    public void appStartsSignsInAndPrintsItsSession() throws Exception {
        // Polls for up to 8 s. Under Robolectric, callbacks posted to the main looper run only
        // when it is idled, so each pass idles it and then sleeps 10 ms so server threads can
        // progress. If no session appears before the deadline, the loop ends and the assertion
        // fails against null.
        long end = System.currentTimeMillis() + 8000;
        while (ExampleApp.session == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("session 1001@demo Ann", ExampleApp.session);
    }
}
