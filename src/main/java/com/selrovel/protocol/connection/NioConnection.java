/*
 * Implements Connection on a non-blocking SocketChannel driven by a selector-based IoPoll.
 * doConnect opens the channel, registers this connection with the poller and starts the connect.
 * bindKey stores the SelectionKey that send and doWrite use to toggle write interest: send fills
 * the base class slot and turns OP_WRITE on, and doWrite writes to the channel and turns it off
 * again.
 */
package com.selrovel.protocol.connection;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.core.Message2;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Map;

public class NioConnection extends Connection {

    SocketChannel channel;

    SelectionKey selectionKey;

    public NioConnection(ConnectionListener2 listener,
                         IoPoll nioPoller,
                         Map<String, String> headers,
                         SessionContext userSession,
                         Map<Integer, String> noAckPushMapping,
                         Map<String, Integer> noAckRpcMapping) {
        super(IoType.NIO, listener, nioPoller, headers, userSession, noAckPushMapping, noAckRpcMapping);
    }

    /**
     * Registers with the poller before starting the non-blocking connect.
     */
    @Override
    public void doConnect() throws IOException {
        channel = SocketChannel.open();
        channel.configureBlocking(false);
        Socket socket = channel.socket();
        socket.setSoTimeout(Config.CONNECT_TIMEOUT);
        ioPoll.register(this);
        channel.connect(address);
    }

    @Override
    protected void doClose() throws IOException {
        channel.close();
    }

    @Override
    public void send(Message2 message) throws IOException {
        super.send(message);
        updateInterest(selectionKey, SelectionKey.OP_WRITE, true);
    }

    /**
     * Returns true only when the interest set actually changed: with interestOps OP_READ (1),
     * adding OP_WRITE (4) sets it to 5 and returns true, while adding it again returns false.
     */
    final boolean updateInterest(SelectionKey key, int interest, boolean is) {
        boolean tag = true;
        try {
            int interestOps = key.interestOps();
            if (is == ((interestOps & interest) == interest)) tag = false;
            if (tag) {
                key.interestOps(is ? interestOps | interest : interestOps & ~interest);
            }
        } catch (final CancelledKeyException cke) {
            // A cancelled key leaves nothing to update and yields false.
            tag = false;
        }
        return tag;
    }

    @Override
    protected void doWrite(ByteBuffer data) throws IOException {
        channel.write(data);
        updateInterest(selectionKey, SelectionKey.OP_WRITE, false);
    }

    /**
     * Must be called before send or doWrite, since both use selectionKey.
     */
    public void bindKey(SelectionKey selectionKey) {
        this.selectionKey = selectionKey;
    }

    @Override
    protected Socket getSocket() {
        // Null before doConnect has opened the channel.
        return channel != null ? channel.socket() : null;
    }

    @Override
    public String toString() {
        return describe();
    }
}
