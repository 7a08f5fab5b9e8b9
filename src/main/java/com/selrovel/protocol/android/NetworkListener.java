/*
 * Callbacks that LWP hands to every connection agent for connection state and request events.
 */
package com.selrovel.protocol.android;

/**
 * 网络状态监听
 */
public interface NetworkListener {

    void onConnected();

    void onDisconnected(Exception cause);

    void onConnectFailed(Exception cause);

    void onNetworkUnavailable();

    void onRequest(long up, long down, String uri);
}
