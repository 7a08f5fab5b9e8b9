/*
 * Connection over a blocking java.net.Socket. doConnect opens the socket with
 * Config.CONNECT_TIMEOUT, takes its input and output streams and runs the handshake, then
 * registers with the poller, whose read and write tasks use those stream fields directly.
 */
package com.selrovel.protocol.connection;

import com.selrovel.protocol.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Bio Connection
 */
public class BioConnection extends Connection {

    InputStream input;
    OutputStream output;
    Socket socket;

    public BioConnection(ConnectionListener2 listener, IoPoll ioPoll, Map<String, String> cacheHeaders, SessionContext sessionContext, Map<Integer, String> noAckPushMapping, Map<String, Integer> noAckRpcMapping) {
        super(IoType.BIO, listener, ioPoll, cacheHeaders, sessionContext, noAckPushMapping, noAckRpcMapping);
    }

    @Override
    public void doConnect() throws IOException {
        socket = new Socket();
        socket.connect(address, Config.CONNECT_TIMEOUT);
        input = socket.getInputStream();
        output = socket.getOutputStream();
        // Registration comes last, so the poller's read and write tasks start only after the
        // streams exist and handshake has returned.
        handshake();
        ioPoll.register(this);
    }

    @Override
    protected void doWrite(ByteBuffer out) throws IOException {
        output.write(out.array());
    }

    @Override
    protected void doClose() throws IOException {
        // The socket is still null when close is called before doConnect ran.
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    protected Socket getSocket() {
        return socket;
    }

    @Override
    public String toString() {
        return describe();
    }

}
