/*
 * Holds the SDK's process-wide settings in static fields and passes connection events on to app
 * listeners. init stores the key, secret and server URI, and only on its first call registers one
 * ConnectionBridge with LWP; later calls replace the settings but keep that bridge. The bridge
 * calls onConnected on every registered ConnectionListener, and turns disconnects, connect
 * failures and network loss into onDisconnected with a reason string. getExecutor creates a cached
 * thread pool on first use unless setExecutor has supplied an executor.
 */
package com.alibaba.wukong;

import android.content.Context;

import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.NetworkListener;
import com.selrovel.protocol.util.DeviceInfo;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The SDK's process-wide settings: app key and secret, the server address, the shared executor, and
 * the listeners told of the connection going up and down.
 */
public class WKManager {

    private static volatile Executor sExecutor;
    private static String sAppKey;
    private static String sAppSecret;
    private static URI sServerUri;
    private static NetworkListener sNetworkListener;
    /**
     * Copy-on-write lets the bridge iterate without locking while listeners register or unregister
     * on other threads.
     */
    private static final List<ConnectionListener> sConnectionListeners = new CopyOnWriteArrayList<ConnectionListener>();

    private WKManager() {
    }

    /** Keeps the app's settings and turns the connection's events into ConnectionListener calls. */
    public static synchronized void init(String appKey, String appSecret, URI serverUri) {
        sAppKey = appKey;
        sAppSecret = appSecret;
        sServerUri = serverUri;
        // The null check stops repeated init calls from adding a second bridge, which would
        // deliver every event twice.
        if (sNetworkListener == null) {
            sNetworkListener = new ConnectionBridge();
            LWP.addNetworkListener(sNetworkListener);
        }
    }

    private static class ConnectionBridge implements NetworkListener {
        @Override
        public void onConnected() {
            for (ConnectionListener l : sConnectionListeners) {
                l.onConnected();
            }
        }

        @Override
        public void onDisconnected(Exception cause) {
            // A null cause gives a fixed reason; otherwise the reason is the exception's message,
            // which can itself be null.
            disconnected(cause == null ? "disconnected" : cause.getMessage());
        }

        @Override
        public void onConnectFailed(Exception cause) {
            disconnected(cause == null ? "connect failed" : cause.getMessage());
        }

        @Override
        public void onNetworkUnavailable() {
            disconnected("network unavailable");
        }

        @Override
        public void onRequest(long up, long down, String uri) {
        }
    }

    private static void disconnected(String reason) {
        for (ConnectionListener l : sConnectionListeners) {
            l.onDisconnected(reason);
        }
    }

    public static Executor getExecutor() {
        // Double-checked locking: because the field is volatile, a pool published inside the lock
        // is visible to the first read, which takes no lock.
        if (sExecutor == null) {
            synchronized (WKManager.class) {
                if (sExecutor == null) {
                    sExecutor = Executors.newCachedThreadPool();
                }
            }
        }
        return sExecutor;
    }

    /**
     * Takes no lock; the next getExecutor returns this executor, and passing null makes the next
     * getExecutor create a new cached pool.
     */
    public static void setExecutor(Executor executor) {
        sExecutor = executor;
    }

    public static void registerConnectionListener(ConnectionListener listener) {
        if (listener != null) {
            sConnectionListeners.add(listener);
        }
    }

    public static void unregisterConnectionListener(ConnectionListener listener) {
        sConnectionListeners.remove(listener);
    }

    /**
     * Returns the key given to init; before init runs it is null.
     */
    public static String getAppKey(Context context) {
        return sAppKey;
    }

    public static String getAppSecret() {
        return sAppSecret;
    }

    public static URI getServerUri() {
        return sServerUri;
    }

    public static String getUserAgent(Context context) {
        return DeviceInfo.getUserAgent();
    }
}
