/*
 * Stand-in for the server's HTTP gateway (it cannot be had here): the handler of "/http/<method>/<path>"
 * requests, which the client's HttpClient sends over the long connection with the target in the "host"
 * header. It makes the HTTP request to that target and answers with its status and body. Only targets on
 * this machine (loopback addresses) are fetched; any other host is answered 403 unfetched.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

public class StubHttpGateway implements StubServer.Handler {

    public StubHttpGateway(StubServer server) {
        server.handle("/http/*", this);
    }

    @Override
    public StubServer.Frame handle(StubServer.Conn conn, StubServer.Frame request) throws Exception {
        String rest = request.uri().substring("/http/".length());
        int slash = rest.indexOf('/');
        String method = (slash < 0 ? rest : rest.substring(0, slash)).toUpperCase();
        String host = request.header("host");
        if (host == null || !InetAddress.getByName(host.substring(0, host.lastIndexOf(':'))).isLoopbackAddress()) {
            return request.reply(403);
        }
        URL url = new URL("http://" + host + "/" + (slash < 0 ? "" : rest.substring(slash + 1)));
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setRequestMethod(method);
        if (request.body != null) {
            http.setDoOutput(true);
            OutputStream out = http.getOutputStream();
            out.write(request.body);
            out.close();
        }
        int status = http.getResponseCode();
        InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
        }
        http.disconnect();
        StubServer.Frame response = request.reply(status);
        return body.size() == 0 ? response : response.body(body.toByteArray());
    }
}
