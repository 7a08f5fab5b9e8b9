/*
 * Stand-in for the remote log service (it cannot be had here): handlers of the stand-in server for
 * "/r/LwpLog/fileInfo", which takes the JSON record of an uploaded log file ("fileName", "version",
 * "message", "tfsKey") and answers 200 when "tfsKey" names a file committed to the upload stand-in,
 * 404 otherwise; and "/r/LwpLog/stat", which takes a perf log file as the raw body (400 when empty).
 */
package stubserver;

import java.nio.charset.StandardCharsets;

public class StubLogService {

    public StubLogService(StubServer server, final StubUploads uploads) {
        server.handle("/r/LwpLog/fileInfo", new StubServer.Handler() {
            public StubServer.Frame handle(StubServer.Conn conn, StubServer.Frame request) {
                String body = request.body == null ? "" : new String(request.body, StandardCharsets.UTF_8);
                String key = body.replaceAll("(?s).*\"tfsKey\":\"([^\"]*)\".*", "$1");
                return request.reply(!key.equals(body) && uploads.file(key) != null ? 200 : 404);
            }
        });
        server.handle("/r/LwpLog/stat", new StubServer.Handler() {
            public StubServer.Frame handle(StubServer.Conn conn, StubServer.Frame request) {
                return request.reply(request.body == null ? 400 : 200);
            }
        });
    }
}
