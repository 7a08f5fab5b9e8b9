/*
 * Drives Uploader and UploaderV1 against StubUploads, which is served by the StubServer. In these
 * tests a file is prepared with /up/pre, sent as /up/frag fragments of uploads.fragSize bytes and
 * committed with /up/ci. The "up-req" header starts with the task id and then the fragment index,
 * separated by semicolons. Each test swaps in a /up/frag or /up/pre handler that drops, delays,
 * corrupts or refuses requests and otherwise defers to the stub's own handler. Outcome queues the
 * listener's result for the test thread and keeps the UploaderExtra of a failure, so that extra
 * can be passed back in to resume the same task. Config.MAX_RETRY_COUNT is static and shared;
 * several tests lower it, and tearDown sets it back to 2.
 */
package com.selrovel.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selrovel.protocol.media.MediaId;
import com.selrovel.protocol.media.MediaIdManager;
import com.selrovel.protocol.media.MediaType;
import com.selrovel.protocol.upload.ErrorMsg;
import com.selrovel.protocol.upload.Uploader;
import com.selrovel.protocol.upload.UploaderExtra;
import com.selrovel.protocol.upload.UploaderV1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import stubserver.StubServer;
import stubserver.StubUploads;

@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest extends LwpTestBase {

    /**
     * Created fresh before each test and closed after it.
     */
    StubUploads uploads;

    /** What an upload ends with: the result map or the failure. */
    static class Outcome implements Uploader.OnFileUploadListener {
        /**
         * Holds a Map on success or an ErrorMsg.EStatus on failure; tests compare the polled value
         * or test it with instanceof.
         */
        final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
        /**
         * Written just before the failure is queued, so the test thread reads it after next()
         * returns; volatile makes the write visible to that thread.
         */
        volatile UploaderExtra failedExtra;

        @Override
        public void onSuccess(Map<String, String> keys) {
            done.add(keys);
        }

        @Override
        public void onFailed(UploaderExtra uploadInfo, ErrorMsg.EStatus error) {
            failedExtra = uploadInfo;
            done.add(error);
        }

        @Override
        public void onUploadProcess(UploaderExtra uploaderExtra, int index, int len) {
        }

        Object next() throws InterruptedException {
            // Returns null if nothing arrives within 20 s; a cast of that null then fails at the
            // next use.
            return done.poll(20, TimeUnit.SECONDS);
        }
    }

    @Before
    public void setUpUploads() throws Exception {
        uploads = new StubUploads(server);
        // 1000-byte fragments make even a small test image span several fragments.
        uploads.fragSize = 1000;
        // Both the public and the private domain point at the stub's media URL, so URLs built from
        // media ids can be downloaded in the test.
        MediaIdManager.setDefaultDomain(uploads.mediaUrl(), uploads.mediaUrl());
    }

    @After
    public void tearDownUploads() {
        uploads.close();
        // Some tests lower the static retry count; without this reset the lower value would carry
        // into later tests.
        Config.MAX_RETRY_COUNT = 2;
    }

    /** A PNG of noise, several fragments long. */
    File image(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Fixed seed 7 gives the same image on every run. Noise hardly compresses, so 40x30 pixels
        // (3600 raw RGB bytes) gives a PNG several 1000-byte fragments long.
        Random random = new Random(7);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        // The name depends only on the width, so calls with the same width overwrite the same
        // file.
        File file = new File(app.getCacheDir(), "pic" + width + ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    static UploaderExtra extra(File file) {
        UploaderExtra extra = new UploaderExtra();
        extra.setFilePath(file.getPath());
        // Every test reads a media id from the result's "up-uri" key.
        extra.setMediaId(true);
        return extra;
    }

    static byte[] download(String url) throws Exception {
        // Reads the whole response body into memory, 4 KB at a time, until read returns -1.
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void imageUploadedInFragmentsComesBackAsMediaIdAndUrl() throws Exception {
        startAuthed();
        File file = image(40, 30);
        Outcome outcome = new Outcome();
        // false makes this a whole-file upload; the streaming tests pass true and finish with
        // commitStreaming.
        Uploader.uploadFile(null, 30000, false, extra(file), outcome);

        Map<String, String> keys = (Map<String, String>) outcome.next();
        String mediaId = keys.get("up-uri");
        // The id records the PNG type and the image's 40 by 30 size.
        assertTrue(MediaIdManager.checkMediaType(mediaId, MediaType.IMAGE_PNG));
        MediaId id = MediaIdManager.transferToMediaIdObj(mediaId);
        assertEquals(40, id.getWidth());
        assertEquals(30, id.getHeight());
        // At least three fragment requests must have arrived within 1 s.
        assertNotNull(server.await("/up/frag", 3, 1000));

        String url = MediaIdManager.transferToHttpUrl(mediaId);
        assertTrue(url.startsWith(uploads.mediaUrl()));
        // The bytes served at the media URL equal the local file, and the URL maps back to the
        // same id.
        assertArrayEquals(Files.readAllBytes(file.toPath()), download(url));
        assertEquals(mediaId, MediaIdManager.transferToMediaIdFromUrl(url));
    }

    /** Makes the server drop the connection that brings the n-th fragment (1-based), once. */
    void dropConnectionAtFragment(final int n) {
        // Counts every fragment request, resends included, so only one request is dropped.
        final AtomicInteger count = new AtomicInteger();
        server.handle("/up/frag", new StubServer.Handler() {
            @Override
            public StubServer.Frame handle(StubServer.Conn conn, StubServer.Frame request) throws Exception {
                if (count.incrementAndGet() == n) {
                    // Closing the connection and returning null sends no answer, so fragment n is
                    // lost along with the connection.
                    conn.close();
                    return null;
                }
                // Every other fragment goes to the stub's usual handler.
                return uploads.frag.handle(conn, request);
            }
        });
    }

    @Test
    public void fragmentsLostWithTheConnectionAreSentAgain() throws Exception {
        startAuthed();
        dropConnectionAtFragment(3);
        File file = image(40, 30);
        Outcome outcome = new Outcome();
        Uploader.uploadFile(null, 30000, false, extra(file), outcome);

        Map<String, String> keys = (Map<String, String>) outcome.next();
        assertArrayEquals(Files.readAllBytes(file.toPath()), uploads.file(keys.get("up-uri")));
        // One request per 1000-byte fragment, rounded up by the +999, plus one for the resent
        // fragment; for example, a 3500-byte file gives 4 + 1 = 5 requests.
        assertNotNull(server.await("/up/frag", (int) (file.length() + 999) / 1000 + 1, 1000));
    }

    @Test
    public void v1UploadBrokenOffResumesFromTheServersFragment() throws Exception {
        startAuthed();
        // With one try allowed, the single 500 ends the upload instead of being retried.
        Config.MAX_RETRY_COUNT = 1;
        final AtomicInteger count = new AtomicInteger();
        server.handle("/up/frag", new StubServer.Handler() {
            @Override
            public StubServer.Frame handle(StubServer.Conn conn, StubServer.Frame request) throws Exception {
                // Only the third fragment request is refused with a 500.
                return count.incrementAndGet() == 3 ? request.reply(500) : uploads.frag.handle(conn, request);
            }
        });
        File file = image(40, 30);
        Outcome outcome = new Outcome();
        Uploader.uploadFile(null, 30000, false, extra(file), outcome);
        assertEquals(ErrorMsg.UNKNOWN_ERROR, outcome.next());
        UploaderExtra breakpoint = outcome.failedExtra;
        // Fragments 0 and 1 were accepted and index 2 was refused, so the breakpoint points at
        // index 2.
        assertEquals(2, breakpoint.getUpIdx());

        // Passing the failed extra back in resumes the same task rather than starting a new one.
        Uploader.uploadFile(null, 30000, false, breakpoint, outcome);
        Map<String, String> keys = (Map<String, String>) outcome.next();
        assertArrayEquals(Files.readAllBytes(file.toPath()), uploads.file(keys.get("up-uri")));
        // The second prepare and the fourth fragment request both name the old task id at index 2,
        // so the resumed upload continues from the server's fragment instead of from 0.
        StubServer.Frame resumed = server.await("/up/pre", 2, 1000);
        assertTrue(resumed.header("up-req").startsWith(breakpoint.getUpId() + ";2;"));
        assertTrue(server.await("/up/frag", 4, 1000).header("up-req").startsWith(breakpoint.getUpId() + ";2;"));
    }

    public static void append(File file, int length) throws Exception {
        byte[] bytes = new byte[length];
        // Seeded with the length, so equal lengths append equal bytes.
        new Random(length).nextBytes(bytes);
        Files.write(file.toPath(), bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @Test
    public void streamingUploadSendsWholeFragmentsAsTheFileGrowsAndTheRestOnCommit() throws Exception {
        startAuthed();
        File file = new File(app.getCacheDir(), "voice.amr");
        file.createNewFile();
        Outcome outcome = new Outcome();
        // true makes this a streaming upload; the returned Uploader is kept so commitStreaming can
        // finish it.
        Uploader uploader = Uploader.uploadFile(null, 30000, true, extra(file), outcome);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // a streaming upload prepares after a second
        assertNotNull(server.await("/up/pre", 5000));
        Thread.sleep(500); // the file is watched once the answer is in

        // 2500 bytes are two whole 1000-byte fragments plus 500; only the two whole ones are
        // expected to be sent while the file is still growing.
        append(file, 2500);
        assertNotNull(server.await("/up/frag", 2, 5000));
        // The short wait allows any extra fragment to arrive, so the count below would catch it.
        Thread.sleep(200);
        assertEquals(2, server.received().stream().filter(f -> "/up/frag".equals(f.uri())).count());

        // The 500 left over plus these 700 bytes are sent when the upload is committed.
        append(file, 700);
        uploader.commitStreaming(30000, outcome);
        Map<String, String> keys = (Map<String, String>) outcome.next();
        assertTrue(MediaIdManager.checkMediaType(keys.get("up-uri"), MediaType.AUDIO_AMR));
        // The served file equals all 3200 bytes written.
        assertArrayEquals(Files.readAllBytes(file.toPath()), download(MediaIdManager.transferToHttpUrl(keys.get("up-uri"))));
    }

    @Test
    public void v1StreamingUploadCommitsTheFileAsItHasGrown() throws Exception {
        startAuthed();
        // With one try allowed, any failed step ends the upload.
        Config.MAX_RETRY_COUNT = 1;
        File file = new File(app.getCacheDir(), "voice1.amr");
        file.createNewFile();
        Outcome outcome = new Outcome();
        Uploader uploader = Uploader.uploadFile(null, 30000, true, extra(file), outcome);
        assertNotNull(server.await("/up/pre", 5000));
        Thread.sleep(500);

        append(file, 2500);
        // At least one fragment must go out before more is appended and the upload committed.
        assertNotNull(server.await("/up/frag", 5000));
        append(file, 700);
        uploader.commitStreaming(30000, outcome);
        Map<String, String> keys = (Map<String, String>) outcome.next();
        assertArrayEquals(Files.readAllBytes(file.toPath()), uploads.file(keys.get("up-uri")));
    }

    @Test
    public void v1StreamingUploadCommittedBeforeItsPrepareIsAnsweredPreparesOnce() throws Exception {
        startAuthed();
        Config.MAX_RETRY_COUNT = 1;
        final AtomicBoolean holding = new AtomicBoolean(true);
        final BlockingQueue<Runnable> held = new LinkedBlockingQueue<Runnable>();
        // The array holds the stub's own /up/pre handler returned by server.handle, so the
        // anonymous wrapper can build the real answer from it.
        final StubServer.Handler[] pre = new StubServer.Handler[1];
        pre[0] = server.handle("/up/pre", new StubServer.Handler() {
            @Override
            public StubServer.Frame handle(final StubServer.Conn conn, StubServer.Frame request) throws Exception {
                // The answer is built at once but, while holding, its sending is deferred by
                // queuing it and returning null.
                final StubServer.Frame answer = pre[0].handle(conn, request);
                // Shares the lock with the release below, so no answer can be queued after the
                // queue has been drained.
                synchronized (held) {
                    if (!holding.get()) {
                        return answer;
                    }
                    held.add(new Runnable() {
                        @Override
                        public void run() {
                            conn.send(answer);
                        }
                    });
                    return null;
                }
            }
        });
        File file = new File(app.getCacheDir(), "voice2.amr");
        // The file already has 3200 bytes before the upload starts.
        append(file, 3200);
        Outcome outcome = new Outcome();
        Uploader uploader = Uploader.uploadFile(null, 30000, true, extra(file), outcome);
        assertNotNull(server.await("/up/pre", 5000));

        // The commit is made while the prepare is still unanswered.
        uploader.commitStreaming(30000, outcome);
        Thread.sleep(300);
        // From here on, prepares are answered directly; the held answers are then sent in the
        // order they were queued.
        synchronized (held) {
            holding.set(false);
        }
        for (Runnable answer = held.poll(); answer != null; answer = held.poll()) {
            answer.run();
        }
        Map<String, String> keys = (Map<String, String>) outcome.next();
        assertArrayEquals(Files.readAllBytes(file.toPath()), uploads.file(keys.get("up-uri")));
        // No second /up/pre within 300 ms: the early commit did not prepare the task again.
        assertNull(server.await("/up/pre", 2, 300));
    }

    @Test
    public void corruptedFileFailsItsCommitInBothVersionsAndIsSentAgainInTheSameTask() throws Exception {
        startAuthed();
        final AtomicBoolean corrupt = new AtomicBoolean(true);
        server.handle("/up/frag", new StubServer.Handler() {
            @Override
            public StubServer.Frame handle(StubServer.Conn conn, StubServer.Frame request) throws Exception {
                // The fragment at index 1 gets its first byte incremented, so the stored file
                // differs from the local one and the commit fails.
                if (corrupt.get() && request.header("up-req").contains(";1;")) {
                    request.body[0]++;
                }
                return uploads.frag.handle(conn, request);
            }
        });
        File file = image(40, 30);
        Outcome outcome = new Outcome();
        Uploader.uploadFile(null, 30000, false, extra(file), outcome);
        // The failure is also reported to the server as an upload server error.
        assertEquals(ErrorMsg.UPLOAD_SERVER_ERROR, outcome.next());
        assertNotNull(server.awaitReport("upload server error", 5000));
        UploaderExtra breakpoint = outcome.failedExtra;

        // A fresh extra starts a new task, which fails the same way because corruption is still
        // on.
        Config.MAX_RETRY_COUNT = 1;
        Uploader.uploadFile(null, 30000, false, extra(file), outcome);
        assertEquals(ErrorMsg.UPLOAD_SERVER_ERROR, outcome.next());

        Config.MAX_RETRY_COUNT = 2;
        corrupt.set(false);
        // Resuming with the first failure's extra, with corruption off and two tries, succeeds.
        // The third prepare and commit carry that extra's task id, so the file is sent again
        // within the same task.
        Uploader.uploadFile(null, 30000, false, breakpoint, outcome);
        Map<String, String> keys = (Map<String, String>) outcome.next();
        assertArrayEquals(Files.readAllBytes(file.toPath()), uploads.file(keys.get("up-uri")));
        assertTrue(server.await("/up/pre", 3, 1000).header("up-req").startsWith(breakpoint.getUpId() + ";"));
        assertTrue(server.await("/up/ci", 3, 1000).header("up-req").startsWith(breakpoint.getUpId() + ";"));
    }

    @Test
    public void interruptedV1UploadAbortsTheServerTaskAndSendsNoMore() throws Exception {
        startAuthed();
        // Every fragment answer is held, so the upload stalls after its first fragment.
        final BlockingQueue<Runnable> held = new LinkedBlockingQueue<Runnable>();
        server.handle("/up/frag", new StubServer.Handler() {
            @Override
            public StubServer.Frame handle(final StubServer.Conn conn, StubServer.Frame request) throws Exception {
                final StubServer.Frame answer = uploads.frag.handle(conn, request);
                held.add(new Runnable() {
                    @Override
                    public void run() {
                        conn.send(answer);
                    }
                });
                return null;
            }
        });
        File file = image(40, 30);
        Outcome outcome = new Outcome();
        UploaderV1 uploader = UploaderV1.uploadFile(null, 30000, false, extra(file), outcome, false);
        Runnable answerFirst = held.poll(5, TimeUnit.SECONDS);
        // The task id is the first field of "up-req".
        String taskId = server.await("/up/frag", 1000).header("up-req").split(";")[0];
        // The stub holds exactly one fragment for this task.
        assertEquals(1, uploads.fragments(taskId));

        final BlockingQueue<Object> aborted = new LinkedBlockingQueue<Object>();
        // On success the listener gets the map with "upId"; on failure it gets the error status.
        // Either result is queued, and the test checks it is the task id.
        uploader.interrupt(new UploaderV1.OnInterruptListener() {
            @Override
            public void onSuccess(Map<String, String> resMapping) {
                aborted.add(resMapping.get("upId"));
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailed(ErrorMsg.EStatus errorStatus) {
                aborted.add(errorStatus);
            }
        });
        assertEquals(taskId, aborted.poll(5, TimeUnit.SECONDS));
        // The stub's fragments for the task are gone, so the server task was aborted.
        assertEquals(0, uploads.fragments(taskId));

        // The first fragment's answer arrives only after the interrupt; the upload must then end
        // with CLIENT_INTERRUPT and send no second fragment.
        answerFirst.run();
        assertEquals(ErrorMsg.CLIENT_INTERRUPT, outcome.next());
        assertNull(server.await("/up/frag", 2, 300));
    }

    @Test
    public void fileAddedWhileAMegabyteIsInFlightWaitsForTheCommitBeforeIt() throws Exception {
        startAuthed();
        // 100000-byte fragments split the 1200000-byte file into 12.
        uploads.fragSize = 100000;
        final AtomicBoolean holding = new AtomicBoolean(true);
        final BlockingQueue<Runnable> held = new LinkedBlockingQueue<Runnable>();
        server.handle("/up/frag", new StubServer.Handler() {
            @Override
            public StubServer.Frame handle(final StubServer.Conn conn, StubServer.Frame request) throws Exception {
                final StubServer.Frame answer = uploads.frag.handle(conn, request);
                synchronized (held) {
                    if (!holding.get()) {
                        return answer;
                    }
                    held.add(new Runnable() {
                        @Override
                        public void run() {
                            conn.send(answer);
                        }
                    });
                    return null;
                }
            }
        });
        File big = new File(app.getCacheDir(), "big.zip");
        append(big, 1200000);
        Outcome first = new Outcome();
        Uploader.uploadFile(null, 30000, false, extra(big), first);
        // Waits until 11 fragment requests have arrived, all of them still unanswered.
        assertNotNull(server.await("/up/frag", 11, 10000));

        Outcome second = new Outcome();
        Uploader.uploadFile(null, 30000, false, extra(image(40, 30)), second);
        Thread.sleep(300);
        // A 0 timeout checks only what has already arrived: the second file has not been prepared
        // yet.
        assertNull(server.await("/up/pre", 2, 0));

        // The holding flag is switched under the same lock the handler uses; then every held
        // answer is sent.
        synchronized (held) {
            holding.set(false);
        }
        for (Runnable answer = held.poll(); answer != null; answer = held.poll()) {
            answer.run();
        }
        assertTrue(first.next() instanceof Map);
        assertTrue(second.next() instanceof Map);
        List<String> order = new ArrayList<String>();
        for (StubServer.Frame frame : server.received()) {
            if (frame.uri().startsWith("/up/pre") || frame.uri().startsWith("/up/ci")) {
                order.add(frame.uri());
            }
        }
        // The first file is prepared and committed before the second is prepared, so the waiting
        // file starts only after the commit ahead of it.
        assertEquals(Arrays.asList("/up/pre", "/up/ci", "/up/pre", "/up/ci"), order);
    }

    @Test
    public void fileWaitingBehindAnUploadThatFailsStartsWhenItFails() throws Exception {
        startAuthed();
        uploads.fragSize = 100000;
        final AtomicBoolean holding = new AtomicBoolean(true);
        final BlockingQueue<Runnable> held = new LinkedBlockingQueue<Runnable>();
        server.handle("/up/frag", new StubServer.Handler() {
            @Override
            public StubServer.Frame handle(final StubServer.Conn conn, StubServer.Frame request) throws Exception {
                synchronized (held) {
                    if (!holding.get()) {
                        return uploads.frag.handle(conn, request);
                    }
                    // While holding, every fragment is answered with a deferred 500.
                    final StubServer.Frame refusal = request.reply(500);
                    held.add(new Runnable() {
                        @Override
                        public void run() {
                            conn.send(refusal);
                        }
                    });
                    return null;
                }
            }
        });
        File big = new File(app.getCacheDir(), "big2.zip");
        append(big, 1200000);
        Outcome first = new Outcome();
        Uploader.uploadFile(null, 30000, false, extra(big), first);
        assertNotNull(server.await("/up/frag", 11, 10000));

        Outcome second = new Outcome();
        Uploader.uploadFile(null, 30000, false, extra(image(40, 30)), second);
        Thread.sleep(300);
        assertNull(server.await("/up/pre", 2, 0));

        synchronized (held) {
            holding.set(false);
        }
        for (Runnable answer = held.poll(); answer != null; answer = held.poll()) {
            answer.run();
        }
        // The first upload fails once its refusals are sent, and the waiting file then starts and
        // succeeds.
        assertEquals(ErrorMsg.UPLOAD_SERVER_ERROR, first.next());
        assertTrue(second.next() instanceof Map);
    }
}
