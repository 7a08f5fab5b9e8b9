/*
 * Service that holds the connection. onStartCommand runs a heartbeat on each tick intent, and
 * onBind gives the app process an IAidlService binder whose calls go to the bootstrap's
 * connection. Binding also sets LWP.remote, which turns on the intents LWP.send delivers back to
 * the app process.
 */
package com.selrovel.protocol.android;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.selrovel.protocol.ConnectionManager;
import com.selrovel.protocol.IAidlService;
import com.selrovel.protocol.LwpBootstrap;
import com.selrovel.protocol.android.agent.TransmissionAgent;
import com.selrovel.protocol.core.BundleConverter;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Response;

/**
 * 连接所在的服务：接收保活 "tick"；双进程模式下供应用进程绑定
 */
public class LWPService extends Service {

    private final IAidlService.Stub binder = new IAidlService.Stub() {

        @Override
        public void send(Bundle bundle) {
            // The app process's Bundle is rebuilt into a Request or Response and sent on the
            // connection.
            connection().send(BundleConverter.fromBundle(bundle));
        }

        @Override
        public void logout() {
            agent().logout();
        }

        @Override
        public void refreshCacheHeader() {
            agent().refreshCacheHeader();
        }

        @Override
        public void disconnect() {
            agent().disconnect();
        }

        @Override
        public void tokenChanged(final String id, String token) {
            agent().changeToken(token, new Reply<Response>() {
                @Override
                public void on(Response msg) {
                    // The answer is rebuilt under the id the app process gave, with sequence 0,
                    // keeping only its status and headers, then sent back through
                    // LWP.onRemoteMessage.
                    Response response = new Response(msg.startLine(), new MessageID(id, 0));
                    response.getHeaders().putAll(msg.getHeaders());
                    LWP.onRemoteMessage(response);
                }
            });
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && LwpBootstrap.tickAction.equals(intent.getAction())) {
            LwpBootstrap.getInstance().heartbeat();
        }
        // Asks the system to restart the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LWP.remote = true;
        return binder;
    }

    private static ConnectionManager connection() {
        return LwpBootstrap.getInstance().getConnection();
    }

    private static TransmissionAgent agent() {
        // Each binder call makes a new agent over the current connection.
        return new TransmissionAgent(connection());
    }
}
