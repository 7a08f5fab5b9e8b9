/*
 * Process-wide singleton that tracks whether the long-lived connection is up, owns a lazily
 * created executor and derives the local database name from a group id. init registers a network
 * listener once. Its connect and disconnect callbacks set the volatile connected flag and resume
 * or pause the SyncDispatcher singleton. Other classes, such as the request timeout filter, read
 * isConnected without locking.
 */
package com.alibaba.wukong.sync;

import android.text.TextUtils;

import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.NetworkListener;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ConnectionManager {

    /**
     * Holder idiom: the instance is built when this class is first loaded by getInstance, and
     * class initialization makes that construction happen once and thread-safely.
     */
    static class InstanceHolder {
        static ConnectionManager instance = new ConnectionManager();
    }

    private boolean initialized = false;
    /**
     * volatile because the listener callbacks write it on one thread while isConnected is read
     * from others.
     */
    private volatile boolean connected = false;
    private String dbName = null;
    private Executor executor = null;

    public static ConnectionManager getInstance() {
        return InstanceHolder.instance;
    }

    private ConnectionManager() {
    }

    /**
     * synchronized together with the flag so repeated or concurrent calls register only one
     * listener.
     */
    public synchronized void init() {

        if (!initialized) {
            registerNetworkListener();
            initialized = true;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void setExecutor(Executor exe) {

        synchronized (this) {

            // A null argument is ignored, so any executor already set or created is kept.
            if (exe != null) {
                executor = exe;
            }
        }
    }

    public Executor getExecutor() {
        synchronized (this) {

            // Falls back to a two-thread pool when no executor was supplied; the lock makes two
            // racing callers share one pool.
            if (executor == null) {
                executor = Executors.newFixedThreadPool(2);
            }
        }

        return executor;
    }

    public String getDbName() {
        return dbName;
    }

    public void setGroupId(String groupId) {

        // The dispatcher is stopped before the name changes, even when the new id is empty.
        SyncDispatcher.getInstance().stop();

        if (TextUtils.isEmpty(groupId)) {
            dbName = null;
            return;
        }
        try {
            // The name is the lowercase hex MD5 of the id's UTF-8 bytes followed by ".db", so 32
            // hex digits then ".db"; if encoding fails the previous name is kept.
            StringBuilder sb = new StringBuilder(SyncUtils.md5Hex(groupId.getBytes("utf-8")));
            dbName = sb.append(".db").toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void registerNetworkListener() {

        LWP.addNetworkListener(new NetworkListener() {

            @Override
            public void onConnected() {
                connected = true;
                SyncDispatcher.getInstance().resume();
            }

            @Override
            public void onDisconnected(Exception reason) {

                connected = false;
                SyncDispatcher.getInstance().pause();
            }

            @Override
            public void onRequest(long messageId, long timestamp, String message) {
            }

            @Override
            public void onConnectFailed(Exception exception) {
            }

            @Override
            public void onNetworkUnavailable() {
            }
        });
    }

}
