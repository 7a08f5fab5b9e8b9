/*
 * Stand-in for the remote upload and media storage service (it cannot be had here): handlers of the
 * stand-in server for "/up/pre", "/up/frag", "/up/ci" and "/up/abt", and an HTTP server on 127.0.0.1
 * that serves the committed files back, as the media download host does.
 *
 * Each request carries "up-req: <taskId>;<idx>;<mediaType>[;flag=a&b..][;crc32=N][;fext=EXT]"; each
 * answer carries "up-resp: <taskId>&<next idx>[&<fragment size>]", where the next index is the first
 * fragment the task still lacks. "/up/pre" opens a task (or resumes the one named), "/up/frag" stores a
 * fragment by index, "/up/ci" stores the last fragment if one comes with it, checks the file's crc32
 * and gives the file a media id ("@" + url-safe base64 of the packed MediaId); its JSON body holds
 * "mediaId" when the flag "mi" asks for one, else "uri", the file's URL here. A task the server does not
 * know is answered with a new task id, which makes the client start over. "/up/abt" drops the task.
 * The file's URL is named as MediaIdEncoding names it; point the client's MediaIdManager.setDefaultDomain
 * at mediaUrl() so that media ids turn into URLs of this server.
 */
package stubserver;

import com.selrovel.protocol.media.MediaId;
import com.selrovel.protocol.media.MediaIdEncoding;
import com.selrovel.protocol.media.MediaIdPacker;
import com.selrovel.protocol.media.MediaType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

public class StubUploads implements Closeable {

    /** One upload task: its fragments by index. */
    static class Task {
        final String id;
        final TreeMap<Integer, byte[]> frags = new TreeMap<Integer, byte[]>();

        Task(String id) {
            this.id = id;
        }

        synchronized int next() {
            int idx = 0;
            while (frags.containsKey(idx)) {
                idx++;
            }
            return idx;
        }
    }

    private final Map<String, Task> tasks = new ConcurrentHashMap<String, Task>();
    /** Committed files by their media id without "@". */
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final AtomicLong sequence = new AtomicLong(1000);
    private final HttpServer http;
    /** The handler of "/up/frag", for a test that wraps it. */
    public final StubServer.Handler frag;
    /** The fragment size given to clients in the answer to "/up/pre". */
    public volatile int fragSize = 4096;

    public StubUploads(StubServer server) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/media/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/media/".length());
                byte[] body = find(name);
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        http.start();
        server.handle("/up/pre", new StubServer.Handler() {
            public StubServer.Frame handle(StubServer.Conn conn, StubServer.Frame request) {
                Task task = tasks.get(field(request, 0));
                if (task == null) {
                    task = open();
                }
                return answer(request, task, true);
            }
        });
        frag = new StubServer.Handler() {
            public StubServer.Frame handle(StubServer.Conn conn, StubServer.Frame request) {
                Task task = tasks.get(field(request, 0));
                if (task == null) {
                    return answer(request, open(), true);
                }
                store(task, request);
                return answer(request, task, false);
            }
        };
        server.handle("/up/frag", frag);
        server.handle("/up/ci", new StubServer.Handler() {
            public StubServer.Frame handle(StubServer.Conn conn, StubServer.Frame request) throws Exception {
                Task task = tasks.get(field(request, 0));
                if (task == null) {
                    return answer(request, open(), true);
                }
                store(task, request);
                return commit(request, task);
            }
        });
        server.handle("/up/abt", new StubServer.Handler() {
            public StubServer.Frame handle(StubServer.Conn conn, StubServer.Frame request) {
                Task task = tasks.remove(field(request, 0));
                return task == null ? request.reply(404) : answer(request, task, false);
            }
        });
    }

    /** The URL prefix of the served files, for MediaIdManager.setDefaultDomain. */
    public String mediaUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/media/";
    }

    /** The bytes of a committed file, by its media id ("@..."), URL or file name; null when none. */
    public byte[] file(String mediaIdOrUrl) {
        return find(mediaIdOrUrl.substring(mediaIdOrUrl.lastIndexOf('/') + 1).replace("@", ""));
    }

    /** The number of fragments a task holds (0 when the task is gone). */
    public int fragments(String taskId) {
        Task task = tasks.get(taskId);
        return task == null ? 0 : task.frags.size();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private byte[] find(String name) {
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String id = file.getKey();
            if (name.startsWith(id) && (name.length() == id.length() || name.charAt(id.length()) == '.'
                    || name.charAt(id.length()) == '_')) {
                return file.getValue();
            }
        }
        return null;
    }

    private Task open() {
        Task task = new Task(Long.toHexString(sequence.incrementAndGet()));
        tasks.put(task.id, task);
        return task;
    }

    private void store(Task task, StubServer.Frame request) {
        int idx = Integer.parseInt(field(request, 1));
        if (idx >= 0 && request.body != null) {
            synchronized (task) {
                task.frags.put(idx, request.body);
            }
        }
    }

    private StubServer.Frame answer(StubServer.Frame request, Task task, boolean withFragSize) {
        return request.reply(200).header("up-resp",
                task.id + "&" + task.next() + (withFragSize ? "&" + fragSize : ""));
    }

    private StubServer.Frame commit(StubServer.Frame request, Task task) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        synchronized (task) {
            if (task.frags.isEmpty() || task.next() <= task.frags.lastKey()) {
                return request.reply(400).body("fragments missing".getBytes(StandardCharsets.UTF_8));
            }
            for (byte[] frag : task.frags.values()) {
                data.write(frag);
            }
        }
        byte[] bytes = data.toByteArray();
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        if (!("crc32=" + crc32.getValue()).equals(option(request, "crc32="))) {
            return request.reply(400).body("crc32 mismatch".getBytes(StandardCharsets.UTF_8));
        }
        String flags = option(request, "flag=");
        flags = flags == null ? "" : "&" + flags.substring("flag=".length()) + "&";
        MediaId mediaId = new MediaId(MediaType.getMediaType(Integer.parseInt(field(request, 2))));
        mediaId.setSequence(sequence.incrementAndGet());
        mediaId.setBurn(flags.contains("&pri&"));
        if (mediaId.getType().name().startsWith("IMAGE")) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image != null) {
                mediaId.setWidth(image.getWidth());
                mediaId.setHeight(image.getHeight());
            }
        }
        String id = Base64.getUrlEncoder().withoutPadding().encodeToString(new MediaIdPacker().pack(mediaId));
        files.put(id, bytes);
        tasks.remove(task.id);
        String json = flags.contains("&mi&") ? "{\"mediaId\":\"@" + id + "\"}"
                : "{\"uri\":\"" + mediaUrl() + new MediaIdEncoding().getMediaFileName(mediaId, id, null) + "\"}";
        return request.reply(200).header("up-resp", task.id + "&-2").body(json.getBytes(StandardCharsets.UTF_8));
    }

    private static String field(StubServer.Frame request, int n) {
        String[] fields = String.valueOf(request.header("up-req")).split(";");
        return n < fields.length ? fields[n] : null;
    }

    private static String option(StubServer.Frame request, String prefix) {
        for (String field : String.valueOf(request.header("up-req")).split(";")) {
            if (field.startsWith(prefix)) {
                return field;
            }
        }
        return null;
    }
}
