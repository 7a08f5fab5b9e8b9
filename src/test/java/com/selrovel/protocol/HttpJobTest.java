/*
 * Checks that HttpClient requests travel over the authenticated connection and come back as
 * HttpResponse objects. A StubHttpGateway is attached to the server before each test; execute
 * turns the client's callback into a blocking call. The tests check the status, the body and the
 * frame the server saw, whose URI joins the lower-case method to the request path.
 */
package com.selrovel.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selrovel.protocol.http.HttpClient;
import com.selrovel.protocol.lang.Callback;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubHttpGateway;
import stubserver.StubServer;
import stubserver.StubUploads;

@RunWith(RobolectricTestRunner.class)
public class HttpJobTest extends LwpTestBase {

    @Before
    public void setUpGateway() {
        // Only constructed, never stored: the gateway is expected to hook itself into the server
        // it is given.
        new StubHttpGateway(server);
    }

    /**
     * Returns the first response handed to the callback, or null if none arrives within 5 s.
     */
    static HttpResponse execute(HttpHost host, HttpRequest request) throws InterruptedException {
        final BlockingQueue<HttpResponse> responses = new LinkedBlockingQueue<HttpResponse>();
        HttpClient.execute(host, request, new Callback<HttpResponse>() {
            @Override
            public void apply(HttpResponse response) {
                responses.add(response);
            }
        });
        return responses.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void httpRequestGoesOverTheConnection() throws Exception {
        startAuthed();
        // The request targets the VIP endpoint's port on 127.0.0.1.
        int port = server.startVipEndpoint().getPort();

        HttpResponse response = execute(new HttpHost("127.0.0.1", port), new BasicHttpRequest("GET", "/lws?os=android"));
        assertEquals(200, response.getStatusLine().getStatusCode());
        // The body is the server URI plus a newline.
        assertEquals(server.uri() + "\n", EntityUtils.toString(response.getEntity()));
        assertEquals("127.0.0.1:" + port, server.await("/http/get/lws?os=android", 1000).header("host"));
    }

    @Test
    public void absoluteUriAndBodyAreCarriedAndBodilessStatusHasNoEntity() throws Exception {
        startAuthed();
        StubUploads media = new StubUploads(server);
        try {
            // An absolute URL as the request URI; the server still sees only the path
            // "/media/none.png" after the method.
            String url = media.mediaUrl() + "none.png";
            BasicHttpEntityEnclosingRequest post = new BasicHttpEntityEnclosingRequest("POST", url);
            post.setEntity(new ByteArrayEntity("form".getBytes()));
            HttpResponse response = execute(new HttpHost("127.0.0.1", java.net.URI.create(url).getPort()), post);

            assertEquals(404, response.getStatusLine().getStatusCode());
            // A 404 with no body must come back with a null entity rather than an empty one.
            assertNull(response.getEntity());
            StubServer.Frame request = server.await("/http/post/media/none.png", 1000);
            assertEquals("form", request.bodyText());
        } finally {
            media.close();
        }
    }
}
