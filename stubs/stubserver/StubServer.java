/*
 * Stand-in for the remote LWP server that the connection layer talks to (the real server cannot be had
 * here). It listens on 127.0.0.1 on an ephemeral port and speaks the layer's own wire format: frames of a
 * start line ("LWP <uri>" for a request, the status code for a response), "name:value" headers, a blank
 * line and a body of "len" bytes, GZIP-zipped when "zip:true". It answers "/reg/init" (device auth, the
 * signature checked when the app's secret is known), "/reg" (200 and "reg-uid" for a token it issued,
 * 401 otherwise) and "/!" (heartbeat); every other URI goes to a handler registered with handle(), or
 * gets 404; listeners added with onSignIn() hear of each connection "/reg" signed in. It pushes requests
 * ("/s/<topic>", "/push/lwp") to the client's master connection and waits for their acks. Optionally it
 * serves the address list over HTTP, as the scheduling server does. It also takes the SDK's error reports,
 * sent over UDP in the same frame format ("LWP /lwpsdk").
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubServer implements Closeable {

    /** Answers one request; returns the response, or null to send none. */
    public interface Handler {
        Frame handle(Conn conn, Frame request) throws Exception;
    }

    /** Told of a connection that signed in on "/reg", after the answer has gone out; must not block. */
    public interface SignIn {
        void signedIn(Conn conn);
    }

    private static final int ZIP_THRESHOLD = 150;

    private final ServerSocket serverSocket;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();
    private final List<Conn> connections = new CopyOnWriteArrayList<Conn>();
    private final List<SignIn> signIns = new CopyOnWriteArrayList<SignIn>();
    private final List<Frame> received = new ArrayList<Frame>();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final Map<String, String> appSecrets = new ConcurrentHashMap<String, String>();
    private final Random random = new Random();
    private final DatagramSocket reportSocket;
    private final List<String> reports = new CopyOnWriteArrayList<String>();
    private HttpServer vipServer;
    private volatile boolean closed;

    public StubServer() throws IOException {
        this(0);
    }

    /** @param port the TCP port on 127.0.0.1, 0 for an ephemeral one */
    public StubServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        handle("/!", new Handler() {
            public Frame handle(Conn conn, Frame request) {
                return request.reply(200);
            }
        });
        handle("/reg", new Handler() {
            public Frame handle(Conn conn, Frame request) {
                String uid = tokens.get(String.valueOf(request.header("token")));
                if (uid == null) {
                    return request.reply(401);
                }
                conn.uid = uid;
                conn.master = !"false".equals(request.header("subscribe"));
                return request.reply(200).header("reg-uid", uid).header("real-ip", "127.0.0.1");
            }
        });
        handle("/reg/init", new Handler() {
            public Frame handle(Conn conn, Frame request) throws Exception {
                String appKey = conn.cacheHeaders.get("app-key");
                String secret = appKey == null ? null : appSecrets.get(appKey);
                if (secret != null) {
                    String body = new String(request.body, StandardCharsets.UTF_8);
                    String ts = body.replaceAll(".*\"timestamp\":(\\d+).*", "$1");
                    String expected = hmac(secret, appKey + conn.cacheHeaders.get("did") + ts);
                    if (!body.contains("\"signature\":\"" + expected + "\"")) {
                        return request.reply(403);
                    }
                }
                conn.deviceAuthed = true;
                return request.reply(200);
            }
        });
        reportSocket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread reporter = new Thread(new Runnable() {
            public void run() {
                receiveReports();
            }
        }, "stub-server-udp");
        reporter.setDaemon(true);
        reporter.start();
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "stub-server-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Runs the server on its own, with uploads, media, the HTTP gateway and the log service: prints its address,
     * a token "/reg" accepts and the media URL prefix, then serves until killed.
     */
    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("server " + server.uri());
        System.out.println("token " + server.issueToken(args.length > 1 ? args[1] : "demo"));
        StubUploads uploads = new StubUploads(server);
        new StubLogService(server, uploads);
        new StubHttpGateway(server);
        System.out.println("media " + uploads.mediaUrl());
        Thread.currentThread().join();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** The address the client is given, e.g. through the Extension's fixedServerURI(). */
    public URI uri() {
        return URI.create("tcp://127.0.0.1:" + port());
    }

    /** The UDP port that takes error reports (LogUploader.port). */
    public int reportPort() {
        return reportSocket.getLocalPort();
    }

    /** Waits for an error report whose body contains the text; null when none came in time. */
    public String awaitReport(String text, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            for (String report : reports) {
                if (report.contains(text)) {
                    return report;
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * Registers the handler of one URI, or of every URI under a prefix ("/http/*"); a later registration for the
     * same URI replaces it, and is given the one it replaces.
     */
    public Handler handle(String uri, Handler handler) {
        return handlers.put(uri, handler);
    }

    /** Adds a listener of the connections that sign in on "/reg". */
    public void onSignIn(SignIn signIn) {
        signIns.add(signIn);
    }

    /** Issues a token that "/reg" accepts for the given user id. */
    public String issueToken(String uid) {
        String token = UUID.randomUUID().toString();
        acceptToken(token, uid);
        return token;
    }

    /** Makes "/reg" accept a token issued elsewhere (by another server) for the given user id. */
    public void acceptToken(String token, String uid) {
        tokens.put(token, uid);
    }

    /** "/reg" answers 401 for this token from now on. */
    public void revokeToken(String token) {
        tokens.remove(token);
    }

    /** With a secret known for an app key, "/reg/init" checks the device signature. */
    public void appSecret(String appKey, String secret) {
        appSecrets.put(appKey, secret);
    }

    public List<Conn> connections() {
        return new ArrayList<Conn>(connections);
    }

    /** Every request received so far, in order. */
    public List<Frame> received() {
        synchronized (received) {
            return new ArrayList<Frame>(received);
        }
    }

    /** Waits for the n-th (1-based) request to a URI. */
    public Frame await(String uri, int n, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (true) {
                int count = 0;
                for (Frame frame : received) {
                    if (uri.equals(frame.uri()) && ++count == n) {
                        return frame;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    public Frame await(String uri, long timeoutMillis) throws InterruptedException {
        return await(uri, 1, timeoutMillis);
    }

    /** Waits for an open connection that authenticated as the subscribing (master) connection. */
    public Conn awaitMaster(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            for (Conn conn : connections) {
                if (conn.master && !conn.closed) {
                    return conn;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** Pushes a request to the master connection and waits for its ack; null when none came in time. */
    public Frame push(String uri, Map<String, String> headers, byte[] body, long timeoutMillis)
            throws IOException, InterruptedException {
        Conn conn = awaitMaster(timeoutMillis);
        if (conn == null) {
            throw new IOException("no master connection");
        }
        return conn.push(uri, headers, body, timeoutMillis);
    }

    /** Closes every client connection, as a server going away does. */
    public void dropConnections() {
        for (Conn conn : connections) {
            conn.close();
        }
    }

    /** Serves the address list over HTTP (one URI a line, Max-Age header); returns the list's URL. */
    public synchronized URI startVipEndpoint() throws IOException {
        if (vipServer == null) {
            vipServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            vipServer.createContext("/lws", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    byte[] body = (uri() + "\n").getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().add("Max-Age", "3600");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                    exchange.close();
                }
            });
            vipServer.start();
        }
        return URI.create("http://127.0.0.1:" + vipServer.getAddress().getPort() + "/lws");
    }

    @Override
    public void close() {
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException ignore) {
            // closing
        }
        dropConnections();
        reportSocket.close();
        if (vipServer != null) {
            vipServer.stop(0);
        }
    }

    private void receiveReports() {
        byte[] buffer = new byte[65536];
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                reportSocket.receive(packet);
                byte[] data = new byte[packet.getLength()];
                System.arraycopy(buffer, 0, data, 0, data.length);
                Frame frame = Frame.decode(data, 0, new int[1]);
                if (frame != null && "/lwpsdk".equals(frame.uri())) {
                    reports.add(frame.bodyText());
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                final Conn conn = new Conn(serverSocket.accept());
                connections.add(conn);
                Thread reader = new Thread(new Runnable() {
                    public void run() {
                        conn.readLoop();
                    }
                }, "stub-server-conn");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void onRequest(Conn conn, Frame request) {
        if (request.headers.containsKey("cache-header")) {
            for (String name : request.header("cache-header").split(" ")) {
                conn.cacheHeaders.put(name, request.header(name));
            }
        }
        synchronized (received) {
            received.add(request);
            received.notifyAll();
        }
        Handler handler = handlers.get(request.uri());
        for (int i = request.uri().lastIndexOf('/'); handler == null && i > 0; i = request.uri().lastIndexOf('/', i - 1)) {
            handler = handlers.get(request.uri().substring(0, i + 1) + "*"); // "/a/*" takes every URI under /a/
        }
        Frame response;
        try {
            response = handler == null ? request.reply(404) : handler.handle(conn, request);
        } catch (Exception e) {
            response = request.reply(500).body(String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
        if (response != null) {
            conn.send(response);
            if ("/reg".equals(request.uri()) && response.status() == 200) {
                for (SignIn signIn : signIns) {
                    signIn.signedIn(conn);
                }
            }
        }
    }

    static String hmac(String secret, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** One client connection. */
    public class Conn {
        final Socket socket;
        final OutputStream out;
        /** The cache headers the client sent ("ua", "did", "vhost", "app-key"...). */
        public final Map<String, String> cacheHeaders = new ConcurrentHashMap<String, String>();
        final Map<String, Frame[]> acks = new ConcurrentHashMap<String, Frame[]>();
        public volatile String uid;
        public volatile boolean master;
        public volatile boolean deviceAuthed;
        public volatile boolean closed;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        /** Sends a request to the client and waits for the response with the same mid. */
        public Frame push(String uri, Map<String, String> headers, byte[] body, long timeoutMillis)
                throws IOException, InterruptedException {
            Frame request = Frame.request(uri);
            String id = Integer.toHexString(random.nextInt(0x7fffffff));
            request.header("mid", id + " 0");
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    request.header(h.getKey(), h.getValue());
                }
            }
            request.body(body);
            Frame[] slot = new Frame[1];
            acks.put(id, slot);
            send(request);
            synchronized (slot) {
                long end = System.currentTimeMillis() + timeoutMillis;
                while (slot[0] == null && System.currentTimeMillis() < end) {
                    slot.wait(Math.max(1, end - System.currentTimeMillis()));
                }
            }
            acks.remove(id);
            return slot[0];
        }

        public synchronized void send(Frame frame) {
            try {
                out.write(frame.encode());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        public void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException ignore) {
                // closing
            }
        }

        void readLoop() {
            try {
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream pending = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    pending.write(buffer, 0, n);
                    byte[] data = pending.toByteArray();
                    int offset = 0;
                    int[] used = new int[1];
                    Frame frame;
                    while ((frame = Frame.decode(data, offset, used)) != null) {
                        offset += used[0];
                        if (frame.isRequest()) {
                            onRequest(this, frame);
                        } else {
                            Frame[] slot = acks.get(frame.mid());
                            if (slot != null) {
                                synchronized (slot) {
                                    slot[0] = frame;
                                    slot.notifyAll();
                                }
                            }
                        }
                    }
                    pending.reset();
                    pending.write(data, offset, data.length - offset);
                }
            } catch (IOException e) {
                // connection gone
            } finally {
                close();
            }
        }
    }

    /** One frame: start line, headers, body. */
    public static class Frame {
        public final String startLine;
        public final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        public byte[] body;

        Frame(String startLine) {
            this.startLine = startLine;
        }

        public static Frame request(String uri) {
            return new Frame("LWP " + uri);
        }

        public static Frame response(int status) {
            return new Frame(String.valueOf(status));
        }

        public boolean isRequest() {
            return startLine.startsWith("LWP ");
        }

        public String uri() {
            return isRequest() ? startLine.substring(4) : null;
        }

        public int status() {
            return isRequest() ? 0 : Integer.parseInt(startLine);
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public Frame header(String name, String value) {
            List<String> values = headers.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                headers.put(name, values);
            }
            values.add(value);
            return this;
        }

        public Frame body(byte[] body) {
            this.body = body;
            return this;
        }

        public String bodyText() {
            return body == null ? null : new String(body, StandardCharsets.UTF_8);
        }

        /** The id part of "mid: <id> <seq>". */
        public String mid() {
            String mid = header("mid");
            return mid == null ? null : mid.split(" ")[0];
        }

        /** A response to this request: its headers echoed but x-*, zip, len and via; mid kept. */
        public Frame reply(int status) {
            Frame response = response(status);
            for (Map.Entry<String, List<String>> h : headers.entrySet()) {
                String name = h.getKey();
                if (!name.startsWith("x-") && !"zip".equals(name) && !"len".equals(name) && !"via".equals(name)) {
                    response.headers.put(name, new ArrayList<String>(h.getValue()));
                }
            }
            return response;
        }

        byte[] encode() throws IOException {
            byte[] payload = body;
            StringBuilder head = new StringBuilder(startLine).append('\n');
            for (Map.Entry<String, List<String>> h : headers.entrySet()) {
                if (!"zip".equals(h.getKey()) && !"len".equals(h.getKey())) {
                    for (String value : h.getValue()) {
                        head.append(h.getKey()).append(':').append(value).append('\n');
                    }
                }
            }
            if (payload != null) {
                if (payload.length >= ZIP_THRESHOLD) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    GZIPOutputStream gzip = new GZIPOutputStream(zipped);
                    gzip.write(payload);
                    gzip.close();
                    payload = zipped.toByteArray();
                    head.append("zip:true\n");
                }
                head.append("len:").append(payload.length).append('\n');
            }
            head.append('\n');
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            if (payload != null) {
                out.write(payload);
            }
            return out.toByteArray();
        }

        /** Decodes the frame at offset; null when it is not complete yet. used[0] gets its size. */
        static Frame decode(byte[] data, int offset, int[] used) throws IOException {
            int headEnd = -1;
            for (int i = offset; i + 1 < data.length; i++) {
                if (data[i] == '\n' && data[i + 1] == '\n') {
                    headEnd = i;
                    break;
                }
            }
            if (headEnd < 0) {
                return null;
            }
            String[] lines = new String(data, offset, headEnd - offset, StandardCharsets.UTF_8).split("\n");
            Frame frame = new Frame(lines[0].trim());
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    frame.header(lines[i].substring(0, colon), lines[i].substring(colon + 1));
                }
            }
            int length = frame.header("len") == null ? 0 : Integer.parseInt(frame.header("len").trim());
            int end = headEnd + 2 + length;
            if (data.length < end) {
                return null;
            }
            if (length > 0) {
                byte[] body = new byte[length];
                System.arraycopy(data, headEnd + 2, body, 0, length);
                if ("true".equals(frame.header("zip"))) {
                    GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(body));
                    ByteArrayOutputStream unzipped = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = gzip.read(buffer)) != -1) {
                        unzipped.write(buffer, 0, n);
                    }
                    body = unzipped.toByteArray();
                }
                frame.body = body;
            }
            used[0] = end - offset;
            return frame;
        }
    }
}
