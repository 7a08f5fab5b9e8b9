package com.selrovel.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.log.LogUploader;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Starts the connection layer as an app does, against a stand-in server of its own. */
abstract class LwpTestBase {

    StubServer server;
    TestExtension extension;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        extension = new TestExtension(server.uri());
        app = RuntimeEnvironment.getApplication();
        LogUploader.host = "127.0.0.1";
        LogUploader.port = server.reportPort();
    }

    @After
    public void tearDown() {
        LWP.remote = false;
        LwpBootstrap.getInstance().stop();
        server.close();
    }

    /** Starts the layer and waits until the master connection asks for a token. */
    void start() throws Exception {
        LWP.start(app, app, extension);
        assertTrue(extension.await("tokenRequired"));
    }

    /** Starts the layer and authenticates the master connection. */
    void startAuthed() throws Exception {
        start();
        Replies replies = new Replies();
        LWP.changeToken(server.issueToken("u1"), replies);
        assertEquals(200, (int) replies.next().startLine());
    }
}
