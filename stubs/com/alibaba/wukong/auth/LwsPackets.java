/*
 * Stand-in for the proprietary encrypted lws:// transport (its peer is the real server and its keys,
 * which cannot be had here). It refuses the handshake: a connection to an lws:// address fails at once
 * and the connection layer treats it as a failed connect. Runs use tcp:// addresses instead.
 */
package com.alibaba.wukong.auth;

import java.nio.ByteBuffer;

public class LwsPackets {

    public static ByteBuffer toBuffer(Object packet) {
        throw new UnsupportedOperationException();
    }
}
