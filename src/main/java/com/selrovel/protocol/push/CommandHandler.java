/*
 * Routes incoming requests to command implementations registered by name in a static map that
 * every handler instance shares. register appends a Command under a name, so one name can hold
 * several. apply reads the request's "cmd" header and turns the payload into a string body,
 * answering BAD_REQUEST when nothing is registered under that name. Otherwise each registered
 * command runs as its own task on the IoExecutor, and every string a command hands back becomes an
 * OK response carrying it as payload.
 */
package com.selrovel.protocol.push;

import com.selrovel.protocol.android.Receive;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;
import com.selrovel.protocol.thread.IoExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandHandler implements Receive<Request, Response> {

    private static Map<String, List<Command>> commandMap = new HashMap<String, List<Command>>();

    IoExecutor ioExecutor;


    public static interface Command {

        public void doExecute(String body, Callback<String> cb);

    }

    /**
     * Creates the list for a name on first use and then appends; registering the same Command
     * twice under one name keeps both entries, so it runs twice per request.
     */
    public static void register(String cmd, Command command) {

        List<Command> list = commandMap.get(cmd);
        if (list == null) {
            list = new ArrayList<Command>();
            commandMap.put(cmd, list);
        }
        list.add(command);
    }

    public CommandHandler(IoExecutor ioExecutor) {
        this.ioExecutor = ioExecutor;
    }

    @Override
    public void apply(final Request request, final Callback<Response> callback) {
        final String cmd = request.header("cmd");
        String body = "";
        if (request.payload() != null) {
            // Uses the platform default charset; with a null payload the body stays the empty
            // string, so commands get "" rather than null.
            body = new String(request.payload());
        }
        final List<Command> list = commandMap.get(cmd);
        if (list == null) {
            callback.apply(Response.response(request, Constants.Status.BAD_REQUEST).build());
            return;
        }

        // Shared by all commands for this request: with two commands registered, the caller's
        // callback is invoked twice, once per result, each time with a new OK response.
        final Callback<String> cb = new Callback<String>() {
            @Override
            public void apply(String obj) {
                Response response = Response.response(request, Constants.Status.OK).build();
                response.payload(obj.getBytes());
                callback.apply(response);
            }
        };
        for (final Command command : list) {
            final String s = body;
            // Each command runs in a separate task named after the command, so apply returns
            // before any command finishes and responses arrive later through cb.
            ioExecutor.execute(new IoExecutor.NamedTask(cmd) {
                @Override
                public void run() {
                    command.doExecute(s, cb);
                }
            });
        }
    }
}
