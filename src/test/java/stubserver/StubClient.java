/*
 * Opens its own TCP connection to a StubServer, starts a daemon reader thread and signs in on
 * "/reg" before the constructor returns. Each outgoing request gets a fresh hex id in its "mid"
 * header and waits up to five seconds on a queue kept under that id, which the reader fills when a
 * reply with that mid arrives. Frames the server sends as requests are queued in pushes and
 * answered with 200 straight away. Caller threads and the reader write through one synchronized
 * send, so their frames never interleave on the stream.
 */
package stubserver;

import com.selrovel.pack.common.Cast;
import com.selrovel.pack.common.CastFactory;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A second user's client in the tests (one JVM holds one SDK): speaks the stand-in's wire format on a
 * connection of its own, signs in on "/reg", makes typed calls "/r/Name/method" and keeps the pushes it
 * gets, acknowledging each with 200.
 */
public class StubClient implements Closeable {

    /**
     * Every request the server sends lands here, whatever its uri; push() takes frames off in
     * order and drops those for other uris.
     */
    public final BlockingQueue<StubServer.Frame> pushes = new LinkedBlockingQueue<StubServer.Frame>();
    /**
     * Holds an entry only while request() waits on it, so a reply that comes after the timeout
     * finds no slot and is dropped.
     */
    private final Map<String, BlockingQueue<StubServer.Frame>> replies =
            new ConcurrentHashMap<String, BlockingQueue<StubServer.Frame>>();
    /**
     * incrementAndGet runs before use, so the first id sent is "1001".
     */
    private final AtomicInteger ids = new AtomicInteger(0x1000);
    private final Socket socket;
    private final OutputStream out;

    public StubClient(StubServer server, long uid) throws Exception {
        socket = new Socket(InetAddress.getByName("127.0.0.1"), server.port());
        out = socket.getOutputStream();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                readLoop();
            }
        }, "stub-client");
        reader.setDaemon(true);
        // Started before the /reg request so its reply can reach the waiting slot; as a daemon it
        // does not keep the JVM alive.
        reader.start();
        StubServer.Frame reg = request(StubServer.Frame.request("/reg").header("token", server.issueToken(String.valueOf(uid))));
        // A null reg means five seconds passed with no reply.
        if (reg == null || reg.status() != 200) {
            throw new IOException("not signed in: " + (reg == null ? "no answer" : reg.status()));
        }
    }

    /** Calls /r/Name/method with packed arguments; returns the response (status, body). */
    public StubServer.Frame call(String uri, Object... args) throws Exception {
        StubServer.Frame call = StubServer.Frame.request(uri).header("dt", "p");
        return request(call.body(CastFactory.getCast("p").cast(args, false)));
    }

    /** The result of a call answered with 200, read as the given type. */
    public Object result(String uri, Type type, Object... args) throws Exception {
        StubServer.Frame r = call(uri, args);
        if (r.status() != 200) {
            throw new IOException(uri + " answered " + r.status());
        }
        // An empty or missing body gives null instead of passing zero bytes to the cast.
        return r.body == null || r.body.length == 0 ? null : CastFactory.getCast("p").cast(r.body, type);
    }

    /** The next push to the topic, its model read as the given type; null when none came in time. */
    public Object push(String uri, Type type) throws Exception {
        // One five-second budget covers all frames polled; Math.max keeps each timeout at least 1
        // ms, so once time is up the loop ends on a null poll.
        long end = System.currentTimeMillis() + 5000;
        StubServer.Frame f;
        while ((f = pushes.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (uri.equals(f.uri())) {
                // Read with the cast named in the push's own dt header, which need not be "p".
                Cast cast = CastFactory.getCast(f.header("dt"));
                return cast.cast(f.body, type);
            }
        }
        return null;
    }

    private StubServer.Frame request(StubServer.Frame request) throws Exception {
        String id = Integer.toHexString(ids.incrementAndGet());
        BlockingQueue<StubServer.Frame> slot = new LinkedBlockingQueue<StubServer.Frame>();
        // Registered before sending, so a reply that comes back at once still finds its slot.
        replies.put(id, slot);
        send(request.header("mid", id + " 0"));
        try {
            return slot.poll(5, TimeUnit.SECONDS);
        } finally {
            replies.remove(id);
        }
    }

    /**
     * Synchronized because the reader thread sends its 200 acknowledgements on the same stream as
     * callers.
     */
    private synchronized void send(StubServer.Frame frame) throws IOException {
        out.write(frame.encode());
        out.flush();
    }

    private void readLoop() {
        try {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                pending.write(buffer, 0, n);
                // pending carries the bytes of a frame that is not yet complete into the next
                // read.
                byte[] data = pending.toByteArray();
                int offset = 0;
                int[] used = new int[1];
                StubServer.Frame frame;
                // decode gives null until a whole frame is present and puts its length in used[0];
                // for a 5000-byte frame followed by 3192 bytes of the next one, offset ends at
                // 5000.
                while ((frame = StubServer.Frame.decode(data, offset, used)) != null) {
                    offset += used[0];
                    if (frame.isRequest()) {
                        pushes.add(frame);
                        send(frame.reply(200));
                    } else {
                        BlockingQueue<StubServer.Frame> slot = replies.get(frame.mid());
                        if (slot != null) {
                            slot.add(frame);
                        }
                    }
                }
                // Only the tail from offset on is kept; in that case, 3192 bytes.
                pending.reset();
                pending.write(data, offset, data.length - offset);
            }
        } catch (IOException e) {
            // closed
        }
    }

    public void close() {
        try {
            // Closing the socket also makes the reader's blocked read fail, which ends readLoop.
            socket.close();
        } catch (IOException ignore) {
            // closing
        }
    }

}
