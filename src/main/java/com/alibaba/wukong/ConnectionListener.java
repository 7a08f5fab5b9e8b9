package com.alibaba.wukong;

/**
 * Told when the SDK's connection to the server comes up or goes down.
 */
public interface ConnectionListener {

    void onConnected();

    void onDisconnected(String reason);
}
