/*
 * Drives non-blocking socket connections from one selector. Each pass of the looped worker task
 * first takes at most one queued message per registered connection from the callback and sends it.
 * It then waits for ready keys and passes connect, write and read events to the connection
 * attached to each key. A connection is registered for connect readiness, switched to read and
 * write interest once its connect completes, and then asked to handshake. All reads share one 4 KB
 * buffer. start must run before register or wakeup, because both use the selector that start
 * opens.
 */
package com.selrovel.protocol.connection;

import com.selrovel.protocol.core.Message2;
import com.selrovel.protocol.core.MessageQueue;
import com.selrovel.protocol.thread.IoExecutor;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NioReactor implements IoPoll {

    Selector selector;
    /**
     * Milliseconds the selector blocks when no key is ready at once; with 1000, a pass with no I/O
     * waits up to one second unless wakeup is called.
     */
    long selectTimeout = 1000;
    /**
     * Used for every connection's reads; compact in readChannel keeps the bytes a connection
     * leaves unconsumed at its front.
     */
    ByteBuffer readBuffer;
    Connection.ConnectionCallback poller;
    IoExecutor ioExecutor;
    final java.util.List<Connection> connections;
    /**
     * Both mappings are only handed on to each NioConnection this reactor creates.
     */
    private Map<Integer, String> noAckPushMapping;
    private Map<String, Integer> noAckRpcMapping;

    @Override
    public void unregister(Connection connection) {
        unregisterConnection((NioConnection) connection);
    }

    @Override
    public Connection createConnection(Connection.ConnectionListener2 listener, Map cacheHeaders, SessionContext sessionContext) {
        // Unchecked assignment of the raw map; no entry types are verified here.
        java.util.Map<String, String> caches = cacheHeaders;
        return (Connection) newConnection(listener, caches,sessionContext);
    }

    @Override
    public void register(Connection connection) throws IOException {
        registerConnection((NioConnection) connection);
    }

    public NioReactor(IoExecutor ioExecutor, Connection.ConnectionCallback pollAble, Map<Integer, String> nap,
                      Map<String, Integer> nar) {
        readBuffer = ByteBuffer.allocate(4 * 1024);
        poller = pollAble;
        this.ioExecutor = ioExecutor;
        connections = new ArrayList<Connection>();
        noAckPushMapping = nap;
        noAckRpcMapping = nar;
    }

    @Override
    public void start() throws Exception {

        selector = Selector.open();
        // each run sends pending messages, then handles ready keys
        IoExecutor.NamedTask nio = new IoExecutor.NamedTask("nio-worker") {
            @Override
            public void run() {
                try {
                    // Sending comes first so that messages queued since the last pass go out
                    // before the select below can block for up to selectTimeout.
                    pollConnections(0);
                    processSelectedKeys(selectTimeout);
                } catch (IOException e) {
                    // An I/O failure while selecting goes to stop instead of propagating out of
                    // the task.
                    stop();
                }
            }
        };
        ioExecutor.loop(nio);
    }

    public NioConnection newConnection(Connection.ConnectionListener2 listener, Map<String, String> cacheHeaders, SessionContext sessionContext) {
        return new NioConnection(listener, this, cacheHeaders, sessionContext,noAckPushMapping,noAckRpcMapping);
    }

    @Override
    public void wakeup() {
        // Signalling the queues and then waking the selector makes a blocked select return at
        // once, so the next pass can send what was just queued.
        poller.signalQueues();
        selector.wakeup();
    }

    private void pollConnections(long timeout) {
        for (Connection connection : this.connections) {
            Message2 out = poller.poll(connection, timeout);
            // EMPTY is a sentinel for an empty queue, distinct from null; both are skipped.
            if (out != null && out != MessageQueue.EMPTY) {
                try {
                    connection.send(out);
                    // Reported as sent only after send returns without an exception.
                    poller.onMessageSent(out, connection);
                } catch (IOException e) {
                    // A failed send hands the message back to the callback's queue so that a later
                    // pass can retry it.
                    poller.putBack(connection, out);
                }
            }
        }

    }

    public void registerConnection(NioConnection connection) throws IOException {
        connections.add(connection);
        // The connection becomes the key's attachment, which connectionOf and the error path read
        // back. register throws IllegalBlockingModeException unless the channel is already
        // non-blocking.
        connection.channel.register(selector, SelectionKey.OP_CONNECT, connection);
    }

    public void unregisterConnection(NioConnection connection) {
        synchronized (connections){
            connections.remove(connection);
        }
    }

    @Override
    public void destroy() {
        try {
            selector.close();
        } catch (IOException e) {
        }
    }

    private void processSelectedKeys(long timeout) throws IOException {
        // selectNow returns at once. Only when it finds nothing does select block for up to
        // timeout ms, and a zero from both ends the pass.
        if (selector.selectNow() == 0 && selector.select(timeout) == 0) {
            return;
        }

        Set<SelectionKey> set = selector.selectedKeys();
        Iterator<SelectionKey> it = set.iterator();

        while (it.hasNext()) {
            SelectionKey key = null;
            try {
                key = it.next();
                // The selector never removes handled keys from the selected set, so without this
                // the same key would be handled again on the next pass.
                it.remove();

                // Keys cancelled since selection are skipped.
                if (key.isValid() == false) {
                    continue;
                }

                final NioConnection connection = connectionOf(key);
                if (key.isWritable()) {
                    // Pending output is flushed before any read in the same pass.
                    connection.flush();
                }
                if (key.isValid() && key.isReadable()) {
                    readChannel(key);
                } else if (key.isConnectable()) {
                    SocketChannel sc = (SocketChannel) key.channel();
                    sc.configureBlocking(false);
                    connection.bindKey(key);
                    // finishConnect returns false while the connect is still in progress; the key
                    // then keeps OP_CONNECT and this branch runs again on a later pass.
                    if (sc.finishConnect()) {
                        // & binds tighter than |, so this clears OP_CONNECT and adds write and
                        // read: interest 8 (connect only) becomes 0 | (4 | 1) = 5.
                        key.interestOps(key.interestOps() & ~SelectionKey.OP_CONNECT |
                                (SelectionKey.OP_WRITE | SelectionKey.OP_READ));
                        connection.handshake();
                    }
                }

            } catch (final Exception e1) {
                try {
                    if (key != null) {
                        // Cancelling stops the selector from reporting this key again; the close
                        // then runs as a separate executor task that is given the original
                        // exception.
                        key.cancel();
                        final Connection connection = (Connection) key.attachment();
                        ioExecutor.execute(new IoExecutor.NamedTask("close-connection") {
                            @Override
                            public void run() {
                                connection.close(e1);
                            }
                        });
                    }
                } catch (Exception e2) {
                    //ignore
                }
            }
        }
    }

    private void readChannel(SelectionKey key) throws IOException {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        while (true) {
            // The loop ends when read returns 0, which happens when no bytes are waiting and also
            // when the buffer has no room left.
            int count = socketChannel.read(readBuffer);
            if (count == 0)
                break;

            // End of stream becomes an EOFException, which the catch in processSelectedKeys turns
            // into cancelling the key and closing the connection.
            if (count == -1)
                throw new EOFException();

            ((Buffer) readBuffer).flip();
            boolean received = false;
            try {
                connectionOf(key).receive(readBuffer);
                // compact moves the bytes that receive left unread to the front and readies the
                // buffer for the next read.
                readBuffer.compact();
                received = true;
            } finally {
                // If receive threw, the buffer is cleared, which drops the rest of this input
                // before the exception leaves this method.
                if (!received) {
                    ((Buffer) readBuffer).clear();
                }
            }
        }
    }

    private NioConnection connectionOf(SelectionKey key) {
        return (NioConnection) key.attachment();
    }
}
