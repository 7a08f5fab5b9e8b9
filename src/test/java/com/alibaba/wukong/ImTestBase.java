/*
 * Sets up each test around a new stub server with auth, sync and status handlers, and resets SDK
 * static state that the previous test left behind. Connection-listener callbacks and login, logout
 * and kickout broadcasts all go into one events queue as short strings. Subclasses call launch or
 * launchAndLogin, then await named events or poll queues. Both kinds of wait idle the Robolectric
 * main looper every 10 ms, so callbacks posted there run while the test thread blocks. Answer
 * collects one callback's outcome in its own queue, and result or error reads it back.
 */
package com.alibaba.wukong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.AppStatusManager;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.sync.SyncEngine;
import com.alibaba.wukong.sync.SyncService;
import com.selrovel.idl.client.push.DispatchMessage;
import com.selrovel.protocol.LwpBootstrap;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.push.PushDispatch;
import com.selrovel.protocol.log.LogUploader;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubAuth;
import stubserver.StubServer;
import stubserver.StubStatus;
import stubserver.StubSync;

/** Starts the SDK as an app does, against a stand-in server of its own, and waits on its answers. */
public abstract class ImTestBase {

    protected StubServer server;
    protected StubAuth auth;
    protected StubSync sync;
    protected StubStatus status;
    protected Application app;
    /**
     * The connection listener and the broadcast receiver both write here; await takes from it and
     * throws away any event that is not the one it waits for.
     */
    protected final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    /**
     * Registered in setUpServer and unregistered in tearDownServer, so each test's listener writes
     * only while that test runs.
     */
    private final ConnectionListener connectionListener = new ConnectionListener() {
        public void onConnected() {
            events.add("connected");
        }

        public void onDisconnected(String reason) {
            events.add("disconnected");
        }
    };

    @Before
    public void setUpServer() throws Exception {
        server = new StubServer();
        auth = new StubAuth(server);
        sync = new StubSync(server);
        status = new StubStatus(server);
        app = RuntimeEnvironment.getApplication();
        // The log uploader's static host and port point at the stub server's report port, so any
        // log upload during the test reaches this server.
        LogUploader.host = "127.0.0.1";
        LogUploader.port = server.reportPort();
        // The field is private and static, so it is reset through reflection; set(null, ...) works
        // because a static field needs no instance.
        Field initialized = AppStatusManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false); // each test has an Application of its own
        // Unlike initialized, dbName is an instance field, so it is set on the ImContext
        // singleton.
        Field dbName = ImContext.class.getDeclaredField("dbName");
        dbName.setAccessible(true);
        dbName.set(ImContext.getInstance(), null); // and no account's database until it signs in
        DispatchMessage dispatch = DispatchMessage.DISPATCH; // subscribes once per JVM
        PushDispatch.clear();
        // The pattern /s/.* covers push paths such as /s/msg, which subclasses read.
        LWP.subscribe("/s/.*", dispatch);
        WKManager.registerConnectionListener(connectionListener);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the text after the action's last dot is queued: an action ending in
                // ".LOGIN" becomes "LOGIN", which launchAndLogin awaits.
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter(AuthService.ACTION_LOGIN, AuthService.ACTION_LOGOUT, AuthService.ACTION_KICKOUT));
    }

    @After
    public void tearDownServer() {
        // The connection is stopped and the push and sync state dropped before the server and the
        // status handler are closed.
        WKManager.unregisterConnectionListener(connectionListener);
        LwpBootstrap.getInstance().stop();
        PushDispatch.clear(); // other tests' pushes are theirs
        SyncService.getInstance().reset();
        SyncEngine.stop(); // calls queued for resending are this account's, not the next test's
        server.close();
        status.close();
    }

    /**
     * Builds one IntentFilter that matches any of the given actions.
     */
    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String a : actions) {
            filter.addAction(a);
        }
        return filter;
    }

    /** The SDK's start, as the app's Application does it. */
    protected void launch() throws Exception {
        // Launches with app key k1 against the stub server's URI. If a login session is already
        // kept, the SDK connects by itself and the connected event is awaited; otherwise ready
        // probes the connection with a call.
        IMEngine.launch(app, "k1", null, server.uri());
        if (AuthService.getInstance().isLogin()) {
            await("connected");
        } else {
            ready();
        }
    }

    /** Waits for the connection: it is up when a call made before login comes back. */
    protected void ready() throws Exception {
        // Each round sends a login SMS request through a new Answer and keeps its error string.
        // The loop stops at the first "error 101002" or after 20 rounds, and the assertion then
        // fails if that code never came. Each error() waits up to 8 s, so the probe can take up to
        // 160 s.
        String error = null;
        for (int i = 0; i < 20 && !"error 101002".equals(error); i++) { // 600 while it reconnects
            Answer<Void> answer = new Answer<Void>();
            AuthService.getInstance().sendLoginSms(null, "d", "none", answer);
            error = answer.error();
        }
        assertEquals("error 101002", error);
    }

    /** Starts and signs in account 1001 of domain "d". */
    protected AuthInfo launchAndLogin() throws Exception {
        launch();
        // Account 1001 with s1 is registered on the stub auth handler before the SDK logs in with
        // the same pair. result() fails if the login answer is an error; then the LOGIN broadcast
        // is awaited.
        auth.account(1001L, "s1");
        Answer<AuthInfo> answer = new Answer<AuthInfo>();
        AuthService.getInstance().login(null, "d", 1001L, "s1", false, "Ann", answer);
        AuthInfo info = answer.result();
        await("LOGIN");
        return info;
    }

    /** Waits for the named event, skipping others, letting the main looper run meanwhile. */
    protected void await(String event) throws InterruptedException {
        // Gives up after 8 s of wall time. Events that differ from the awaited one are discarded,
        // so a later await cannot see them.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String e = events.poll(10, TimeUnit.MILLISECONDS);
            if (event.equals(e)) {
                return;
            }
        }
        // assertTrue on false always fails, with "no " plus the event name as the message.
        assertTrue("no " + event, false);
    }

    /** Polls a queue, letting the main looper run meanwhile. */
    protected static <T> T poll(BlockingQueue<T> queue) throws InterruptedException {
        return poll(queue, 8000);
    }

    /**
     * Returns the first element, or null after millis ms. Given an empty queue that nothing fills,
     * it acts as a sleep that keeps the main looper running, which is how MessagesTest uses it.
     */
    protected static <T> T poll(BlockingQueue<T> queue, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = queue.poll(10, TimeUnit.MILLISECONDS);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** A Callback that keeps what it is given. */
    protected static class Answer<T> implements Callback<T> {
        /**
         * Holds each outcome: the data itself, the string "null" for null data, or "error " plus
         * the code.
         */
        final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();

        public void onSuccess(T data) {
            got.add(data == null ? "null" : data);
        }

        public void onException(String code, String reason) {
            got.add("error " + code);
        }

        public void onProgress(T data, int progress) {
        }

        @SuppressWarnings("unchecked")
        public T result() throws InterruptedException {
            Object o = poll(got);
            if (!(o != null && !(o instanceof String && ((String) o).startsWith("error ")))) {
                throw new AssertionError("expected a result, got " + o);
            }
            return "null".equals(o) ? null : (T) o;
        }

        /**
         * Returns the next outcome as text, or "null" if nothing came within 8 s; tests compare it
         * with "error " strings.
         */
        public String error() throws InterruptedException {
            return String.valueOf(poll(got));
        }
    }
}
