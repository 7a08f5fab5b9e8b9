/*
 * Bridges Apache HTTP request objects to the protocol's own messages. execute converts the host
 * and request into a Request and sends it with LWP.ask. The reply converts the Response back into
 * an HttpResponse and passes it to the callback.
 */
package com.selrovel.protocol.http;

import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.RequestLine;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

public class HttpClient {

    public static void execute(final HttpHost host, final HttpRequest request,final Callback<HttpResponse> callback) {
        final Request req = asLWPRequest(host, request);

        Reply<Response> reply = new Reply<Response>() {
            @Override
            public void on(Response response) {
                // The callback receives the converted HttpResponse, not the protocol Response.
                callback.apply(asHttpResponse(response));
            }
        };
        LWP.ask(req, reply);
    }

    public static HttpResponse asHttpResponse(Response response) {
        Constants.Status status = response.status();

        // The reason phrase is left empty; only the numeric code of the status is carried over.
        BasicHttpResponse res = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, status.code, ""));
        byte[] bytes = response.payload();
        // A null or empty payload leaves the response without an entity.
        if (bytes != null && bytes.length > 0) {
            res.setEntity(new ByteArrayEntity(bytes));
        }
        return res;
    }

    public static Request asLWPRequest(HttpHost target, HttpRequest request) {
        String host = target.getHostName();
        // getPort returns -1 when no port was given, and 80 is used then, giving a host header
        // such as a.com:80.
        int port = target.getPort() == -1 ? 80 : target.getPort();
        byte[] body = bodyOf(request);

        RequestLine requestLine = request.getRequestLine();
        String path = path(requestLine.getUri());
        String category = "/http/" + requestLine.getMethod().toLowerCase() + "/" + path;

        Request req = Request.newRequest(category);
        req.header("host", host + ":" + port);
        // bodyOf never returns null, so even an empty array is set as the payload.
        if (body != null) {
            req.payload(body);
        }
        return req;
    }

    private static String path(String uri) {
        int index = uri.indexOf("://") < 0 ? uri.indexOf('/') : uri.indexOf('/', uri.indexOf("://") + 3);
        return index < 0 ? "" : uri.substring(index + 1);
    }

    protected static byte[] bodyOf(HttpRequest request) {
        byte[] bytes;
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest enclosingRequest = (HttpEntityEnclosingRequest) request;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // A null entity leaves out empty, giving a zero-length body just as for requests
                // that cannot carry an entity.
                if (enclosingRequest.getEntity() != null) {
                    enclosingRequest.getEntity().writeTo(out);
                }
            } catch (IOException e) {
                // A read failure becomes an unchecked exception, since neither execute nor
                // asLWPRequest declares IOException.
                throw new IllegalStateException("Unable to read request entity", e);
            }
            bytes = out.toByteArray();
        } else {
            bytes = new byte[0];
        }
        return bytes;
    }
}
