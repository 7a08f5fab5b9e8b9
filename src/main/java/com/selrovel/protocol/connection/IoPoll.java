/*
 * Contract for a poller that runs connection I/O: starting, waking and destroying its loop,
 * registering or unregistering connections, and creating connections bound to it.
 */
package com.selrovel.protocol.connection;

import java.io.IOException;
import java.util.Map;

public interface IoPoll<T extends Connection> {

    void start() throws Exception;

    void wakeup();

    void destroy();

    void register(T connection) throws IOException;

    void unregister(T connection);

    T createConnection(Connection.ConnectionListener2 listener,
                       Map<String, String> cacheHeaders,
                       SessionContext userSession);
}
