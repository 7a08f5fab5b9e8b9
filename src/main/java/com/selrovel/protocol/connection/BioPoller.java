/*
 * Drives blocking connections with two repeating executor tasks each: a read task that feeds
 * socket bytes into the connection and a write task that takes queued messages from the shared
 * ConnectionCallback and sends them. register creates and schedules both tasks and stores them as
 * connection attributes; unregister and destroy find them there and stop them. Any read or write
 * failure stops the failing task and closes the connection on a separate executor task. wakeup
 * only signals the callback's queues, since the tasks themselves are already scheduled.
 */
package com.selrovel.protocol.connection;

import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.core.Message2;
import com.selrovel.protocol.core.MessageQueue;
import com.selrovel.protocol.log.LogManager2;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.thread.IoExecutor;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Bio poller
 */
public class BioPoller implements IoPoll<BioConnection> {

    IoExecutor ioExecutor;
    Connection.ConnectionCallback pollAble;

    /**
     * Only connections passed to register are held here; unregister removes one and destroy clears
     * them all.
     */
    List<Connection> connections;
    Logger log = LogManager2.getSdkLogger();

    private Map<Integer, String> noAckPushMapping;

    private Map<String, Integer> noAckRpcMapping;

    public BioPoller(IoExecutor ioExecutor, Connection.ConnectionCallback pollAble,
                     Map<Integer, String> noAckPushMapping, Map<String, Integer> noAckRpcMapping) {
        this.ioExecutor = ioExecutor;
        this.pollAble = pollAble;
        this.connections = new ArrayList<Connection>();
        this.noAckPushMapping = noAckPushMapping;
        this.noAckRpcMapping = noAckRpcMapping;
    }

    @Override
    public void start() {
    }

    @Override
    public void wakeup() {
        pollAble.signalQueues();
    }


    @Override
    public void destroy() {
        for (Connection connection: connections) {
            cancelTasks(connection);
        }
        connections.clear();
    }

    @Override
    public BioConnection createConnection(Connection.ConnectionListener2 listener, Map<String,
            String> cacheHeaders, SessionContext sessionContext) {
        return new BioConnection(listener, this, cacheHeaders, sessionContext,
                noAckPushMapping, noAckRpcMapping);
    }

    @Override
    public void register(final BioConnection connection) {
        log.info("[io] register connection "+connection);
        final IoExecutor.NamedTask read = new IoExecutor.NamedTask("bio-read", 0, true) {

            @Override
            public void run() {
                try {
                    log.info("[io] loop write read "+connection);
                    // One read of up to 4096 bytes blocks until data arrives; only the bytes
                    // actually read are wrapped and handed to receive.
                    byte[] buff = new byte[4096];
                    int len = connection.input.read(buff);
                    // A return of -1 means the peer closed the stream; throwing EOFException sends
                    // it to the same stop-and-close path as any other read error.
                    if (len == -1) {
                        throw new EOFException();
                    } else {
                        connection.receive(ByteBuffer.wrap(buff, 0, len));
                    }
                }catch (Exception e){
                    // The task is stopped at once, and the close itself runs as a separate
                    // executor task.
                    stop();
                    ioExecutor.execute(new IoExecutor.NamedTask("close-connection") {
                        @Override
                        public void run() {
                            connection.close(e);
                        }
                    });
                }
            }
        };
        final IoExecutor.NamedTask write = new IoExecutor.NamedTask("bio-write", 0, true) {

            @Override
            public void run() {
                try {
                    log.info("[io] loop write run "+connection);
                    Message2 msg = pollAble.poll(connection, -1);
                    // After close the message just taken is put back so it stays queued instead of
                    // being dropped.
                    if (connection.closed) {
                        log.info("[io] connection close "+connection);
                        stop();
                        //被关闭
                        if (msg != null) {
                            pollAble.putBack(connection, msg);
                        }
                    } else {
                        // EMPTY is a sentinel from the queue, treated like null: there is nothing
                        // to send, and the loop goes on to flush.
                        if (msg != null && msg != MessageQueue.EMPTY){
                            log.info("[io] connection for loop "+connection);
                            while (true) {
                                try {
                                    connection.send(msg);
                                    pollAble.onMessageSent(msg, connection);
                                    // A successful send resets delay to 0, so the next run is not
                                    // held back by an earlier one-second retry delay.
                                    delay = 0L;
                                    break;
                                } catch (IOException e) {
                                    // If the connection is not yet connected, the message returns
                                    // to its queue and the task waits 1000 ms before running
                                    // again, without closing the connection.
                                    if(e instanceof Connection.NotYetConnectedException){
                                        //尚未连接，放回队列，1秒后重试
                                        pollAble.putBack(connection, msg);
                                        delay = 1000L;
                                        return;
                                    }
                                    // Any other IOException is logged, the connection is flushed,
                                    // and the same message is sent again in the loop; an exception
                                    // other than IOException leaves the loop and closes the
                                    // connection.
                                    log.logException("[IO] write data error", e);
                                    connection.flush();
                                }
                            }

                        }
                        connection.flush();
                    }
                }catch (Exception e){
                    stop();
                    ioExecutor.execute(new IoExecutor.NamedTask("close-connection") {
                        @Override
                        public void run() {
                            connection.close(e);
                        }
                    });
                }
            }
        };
        // Both tasks are stored before they are scheduled, so cancelTasks can find them once the
        // connection is registered.
        connection.attr(Attributes.CONNECTION_READ_TASK).set(read);
        connection.attr(Attributes.CONNECTION_WRITE_TASK).set(write);
        ioExecutor.schedule(read);
        ioExecutor.schedule(write);
        connections.add(connection);
    }

    @Override
    public void unregister(BioConnection connection) {
        // Tasks are stopped only for a connection that was in the list, so unregistering twice or
        // an unknown connection does nothing.
        if (connections.remove(connection)) {
            cancelTasks(connection);
        }
    }

    private void cancelTasks(Connection connection) {
        IoExecutor.NamedTask read = connection.attr(Attributes.CONNECTION_READ_TASK).get();
        if (read != null) {
            read.stop();
        }
        IoExecutor.NamedTask write = connection.attr(Attributes.CONNECTION_WRITE_TASK).get();
        if (write != null) {
            write.stop();
        }
    }
}
