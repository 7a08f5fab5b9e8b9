/*
 * Stand-in for the server's app status and log collection (the real ones cannot be had here): it records
 * the foreground/background states that /r/AppStatus/switchTo reports, and takes the trace and perf log
 * files that the SDK posts over HTTP (multipart) on 127.0.0.1, keeping each posted body.
 */
package stubserver;

import com.alibaba.wukong.idl.trace.client.AppStatusService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class StubStatus implements Closeable {

    public final BlockingQueue<Integer> appStatus = new LinkedBlockingQueue<Integer>();
    public final BlockingQueue<String> logs = new LinkedBlockingQueue<String>();
    private HttpServer logServer;

    public StubStatus(StubServer server) {
        StubRpc.handle(server, AppStatusService.class, "switchTo", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) {
                appStatus.add((Integer) args[0]);
                return null;
            }
        });
    }

    /** Starts taking log uploads; returns the URL to post them to. */
    public synchronized String startLogEndpoint() throws IOException {
        logServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        logServer.createContext("/log", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                logs.add(new String(body.toByteArray(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        logServer.start();
        return "http://127.0.0.1:" + logServer.getAddress().getPort() + "/log";
    }

    public synchronized void close() {
        if (logServer != null) {
            logServer.stop(0);
        }
    }
}
