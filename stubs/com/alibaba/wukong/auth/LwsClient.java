/*
 * Stand-in for the proprietary encrypted lws:// transport (its peer is the real server and its keys,
 * which cannot be had here). It refuses the handshake: a connection to an lws:// address fails at once
 * and the connection layer treats it as a failed connect. Runs use tcp:// addresses instead.
 */
package com.alibaba.wukong.auth;

import java.nio.ByteBuffer;
import java.util.List;

public class LwsClient {

    public int version;

    public LwsClient(String sni, byte[] publicKey, String ua, LwsCallback callback) {
        throw new UnsupportedOperationException("lws transport is not available here, use tcp://");
    }

    public void resumeSession(LwsSessionData sessionData) {
        throw new UnsupportedOperationException();
    }

    public LwsHandshakePacket createHandshake() {
        throw new UnsupportedOperationException();
    }

    public void pack(byte[] data, List<LwsDataPacket> out) {
        throw new UnsupportedOperationException();
    }

    public void unpack(ByteBuffer data, List<byte[]> out, LwsCallback callback) {
        throw new UnsupportedOperationException();
    }

    public LwsControlPacket createPing() {
        throw new UnsupportedOperationException();
    }

    public LwsControlPacket createPong() {
        throw new UnsupportedOperationException();
    }

    public int nextSequence() {
        throw new UnsupportedOperationException();
    }

    public LwsSessionData getSessionData() {
        throw new UnsupportedOperationException();
    }
}
