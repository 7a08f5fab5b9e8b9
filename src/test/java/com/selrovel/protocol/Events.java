/*
 * Records each NetworkListener callback as a short string in a blocking queue, so tests can wait
 * for connection events raised on other threads. await consumes events in order until it finds the
 * named one or 5 s pass.
 */
package com.selrovel.protocol;

import com.selrovel.protocol.android.NetworkListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A NetworkListener that records what it is told. */
class Events implements NetworkListener {

    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    /**
     * Each non-matching event is consumed and lost; once the deadline passes, poll gets a zero or
     * negative wait, returns null on an empty queue, and the loop ends with false.
     */
    boolean await(String event) throws InterruptedException {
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
    public void onConnected() {
        events.add("connected");
    }

    @Override
    public void onDisconnected(Exception cause) {
        events.add("disconnected");
    }

    @Override
    public void onConnectFailed(Exception cause) {
        events.add("failed");
    }

    @Override
    public void onNetworkUnavailable() {
        events.add("unavailable");
    }

    @Override
    public void onRequest(long up, long down, String uri) {
        // Only the URI is kept; the up and down counts are not recorded.
        events.add("request " + uri);
    }
}
