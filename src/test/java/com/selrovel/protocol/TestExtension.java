/*
 * Supplies the layer's Extension settings and records its auth callbacks as strings in a queue for
 * tests to wait on. The URI fields are read on each call, so tests change them before start to
 * steer where the layer connects.
 */
package com.selrovel.protocol;

import com.selrovel.protocol.android.Extension;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The app's Extension in tests: points the layer at the stand-in server and records the callbacks. */
class TestExtension extends Extension {

    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    /**
     * Server URI returned to the layer; tests set it to null to make it use vip instead.
     */
    URI fixed;
    URI vip;
    /**
     * Returned as the app secret; null unless a test sets it.
     */
    String secret;

    TestExtension(URI fixed) {
        this.fixed = fixed;
    }

    /** Waits for the named callback, skipping others. */
    boolean await(String event) throws InterruptedException {
        // Each non-matching callback is consumed and lost; false once 5 s pass with no match.
        long end = System.currentTimeMillis() + 5000;
        String e;
        while ((e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (e.equals(event)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public URI fixedServerURI() {
        return fixed;
    }

    @Override
    public URI vipServerUri() {
        return vip;
    }

    @Override
    public String vhost() {
        return "test";
    }

    @Override
    public Map<String, String> cacheHeaders() {
        return Collections.singletonMap("app-key", "k1");
    }

    @Override
    public String appSecret() {
        return secret;
    }

    @Override
    public List<String> noAuthUris() {
        // The only URI allowed out before token auth.
        return Collections.singletonList("/r/Open/ping");
    }

    @Override
    public void tokenRequired() {
        events.add("tokenRequired");
    }

    @Override
    public void tokenInvalid() {
        events.add("tokenInvalid");
    }

    @Override
    public void tokenAuthResult(AuthResult result) {
        // The result is recorded with its string form, e.g. "token OK".
        events.add("token " + result);
    }

    @Override
    public void deviceAuthResult(DeviceAuthResult result) {
        events.add("device " + result);
    }
}
