package com.alibaba.doraemon.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.doraemon.Doraemon;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FileServer server;

    /** What a receiver saw: the response and its body, read while the response was handed over. */
    static class Result implements ResponseReceiver {
        /**
         * Volatile because the test thread polls these fields in a loop while the receiver
         * callback may run on another thread.
         */
        volatile Response response;
        volatile String body;

        @Override
        public void onRequestFinsh(Request request, Response response) {
            RequestInputStream stream = response.getResponseBody();
            // The body is stored before the response, so once a poller sees a non-null response
            // the body is already visible; a response without a stream, such as the 404, leaves
            // the body null.
            body = stream == null ? null : new String(stream.toBytes());
            this.response = response;
        }

        @Override
        public void onRequestStarted(Request request) {
        }

        @Override
        public void onProgressChange(Request request, long total, long downloaded) {
        }
    }

    @Before
    public void setUp() throws IOException {
        // Must run before request(), which asks Doraemon for the "REQUEST" artifact.
        Doraemon.init(RuntimeEnvironment.getApplication());
        // The five bytes of "hello" are why the first fetch expects a content-length of "5".
        Files.write(folder.newFile("hello.txt").toPath(), "hello".getBytes());
        server = new FileServer(folder.getRoot());
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Tries up to 1000 rounds of idling the main looper and sleeping 10 ms, so it waits at least
     * about 10 seconds before failing with "no response".
     */
    static Result fetch(Request request) throws InterruptedException {
        Result result = new Result();
        request.setResponseReceiver(result).start();
        for (int i = 0; i < 1000 && result.response == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no response", result.response != null);
        return result;
    }

    static Request request(String url) {
        // Each call gets a fresh artifact; the setters return the Request, so options chain onto
        // it, as in setCacheable(true).
        return ((Request) Doraemon.getArtifact("REQUEST")).setRequestUrl(url);
    }

    @Test
    public void fetchesUrlAndFileRetriesAFailureAndServesASecondFetchFromCache() throws Exception {
        Result first = fetch(request(server.url("hello.txt")).setCacheable(true));
        assertTrue(first.response.isSuccess());
        assertEquals(200, first.response.getStatusCode());
        assertEquals("hello", first.body);
        assertEquals("5", first.response.getResponseHeader("content-length"));

        // The second cacheable fetch of the same URL still yields "hello" while the server count
        // stays at 1, so it was answered from the cache.
        Result second = fetch(request(server.url("hello.txt")).setCacheable(true));
        assertEquals("hello", second.body);
        assertEquals(1, server.hits());

        File file = new File(folder.getRoot(), "hello.txt");
        assertEquals("hello", fetch(request("file://" + file.getPath())).body);

        // the server is down at the first attempt and up when the policy lets the request try again
        final int port;
        // Binding port 0 picks a free port, and closing the socket frees it again. The first
        // attempt then finds nothing listening there and fails.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // A one-element array lets the anonymous policy hand out the server it starts, so the
        // finally block can close it.
        final FileServer[] late = new FileServer[1];
        RetryPolicy policy = new RetryPolicy() {
            int retries;

            @Override
            public int getCurrentTimeout() {
                return 2000;
            }

            @Override
            public int getCurrentRetryCount() {
                return retries;
            }

            @Override
            public void retry(Exception error) throws Exception {
                // On the first call retries becomes 1, a server is started on the chosen port and
                // the method returns, letting the request try again. Any later call rethrows the
                // error, which ends the retries, so the expected count is 1.
                if (++retries > 1) {
                    throw error;
                }
                late[0] = new FileServer(folder.getRoot(), port);
            }
        };
        try {
            Result retried = fetch(request("http://127.0.0.1:" + port + "/hello.txt").setRequestPolicy(policy));
            assertEquals("hello", retried.body);
            assertEquals(1, policy.getCurrentRetryCount());
        } finally {
            late[0].close();
        }
    }

    @Test
    public void failuresReachTheReceiverAsFailedResponses() throws Exception {
        // A one-element array lets the anonymous policy count calls. Its retry never throws, so a
        // count of 0 shows that the request did not retry at all.
        final int[] retries = new int[1];
        RetryPolicy policy = new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 2000;
            }

            @Override
            public int getCurrentRetryCount() {
                return retries[0];
            }

            @Override
            public void retry(Exception error) {
                retries[0]++;
            }
        };
        // a client error is final: no retry
        Result missing = fetch(request(server.url("missing.txt")).setRequestPolicy(policy));
        assertFalse(missing.response.isSuccess());
        assertEquals(404, missing.response.getStatusCode());
        assertNull(missing.body);
        assertEquals(0, retries[0]);

        // The 404 fetch above was the server's one hit. A cache-only request with nothing cached
        // fails without reaching the server, so hits() stays at 1.
        Result notCached = fetch(request(server.url("hello.txt")).setCacheable(true).setReadCacheOnly(true));
        assertFalse(notCached.response.isSuccess());
        assertEquals(0, server.hits() - 1);

        // An ftp URL is not handled; the failure carries this exact error text.
        Result scheme = fetch(request("ftp://127.0.0.1/hello.txt"));
        assertFalse(scheme.response.isSuccess());
        assertEquals("scheme is not support !", scheme.response.getErrorDescription());
    }

    @Test
    public void aPausedGroupHoldsItsRequestsUntilResumedAndACanceledGroupDropsThem() throws Exception {
        Request held = request(server.url("hello.txt"));
        held.addReqest2Group("page");
        held.pauseGroupRequset();
        Result result = new Result();
        held.setResponseReceiver(result).start();
        // The request was started while its group was paused. After 300 ms and an idle of the
        // looper it still has no response.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(result.response);

        held.resumeGroupRequest();
        // This loop only sleeps, for up to 500 rounds of 10 ms, without idling the looper, while
        // waiting for the resumed request to finish.
        for (int i = 0; i < 500 && result.response == null; i++) {
            Thread.sleep(10);
        }
        assertEquals("hello", result.body);

        Request dropped = request(server.url("hello.txt"));
        dropped.addReqest2Group("page");
        dropped.pauseGroupRequset();
        Result none = new Result();
        dropped.setResponseReceiver(none).start();
        dropped.cancelGroupRequest(true);
        // the page resumes its group the way the image pipeline does, through a request of its own
        Request page = (Request) Doraemon.getArtifact("REQUEST");
        page.addReqest2Group("page");
        page.resumeGroupRequest();
        Thread.sleep(300);
        assertTrue(dropped.isCanceled());
        assertNull(none.response);
    }
}
