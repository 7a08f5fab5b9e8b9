/*
 * Stand-in for the remote HTTP file and image servers (a CDN, the media download host) that the
 * REQUEST and IMAGE artifacts fetch from: a small HTTP server on 127.0.0.1 that answers GET of
 * "/<path>" with the file of that path under its folder (Content-Type by file name, Content-Length
 * set), or 404. It counts the requests it answered.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class FileServer implements Closeable {
    private final HttpServer server;
    private final File root;
    private final AtomicInteger hits = new AtomicInteger();

    /** Serves the folder on an ephemeral port. */
    public FileServer(File root) throws IOException {
        this(root, 0);
    }

    public FileServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        FileServer server = new FileServer(new File(args.length > 0 ? args[0] : "."), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("serving " + server.root + " at " + server.url(""));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The URL of a path under the folder. */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + "/" + path;
    }

    public int hits() {
        return hits.get();
    }

    private void serve(HttpExchange exchange) throws IOException {
        hits.incrementAndGet();
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        boolean found = "GET".equals(exchange.getRequestMethod()) && file.isFile()
                && file.getPath().startsWith(root.getPath() + File.separator);
        byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes("UTF-8");
        if (found) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        }
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
