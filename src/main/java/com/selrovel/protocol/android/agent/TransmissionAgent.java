/*
 * Runs the ConnectionAgent operations directly on a ConnectionManager in the same process, with no
 * queuing or callback table of its own. logout maps to disconnect and disconnect maps to closeAll
 * with destroyClose. refreshCacheHeader maps to wakeMaster and syncCacheHeader to stopSchedule.
 * release stops the whole LwpBootstrap singleton.
 */
package com.selrovel.protocol.android.agent;

import com.selrovel.protocol.LwpBootstrap;
import com.selrovel.protocol.android.NetworkListener;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.connection.Connection;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

/**
 * 处理应用和lwp之间数据流转
 * 
 *
 */
public class TransmissionAgent implements ConnectionAgent {

    private com.selrovel.protocol.ConnectionManager transmission;

    public TransmissionAgent(com.selrovel.protocol.ConnectionManager transmission) {
        this.transmission = transmission;
    }

    @Override
    public void send(Request request) {
        transmission.send(request);
    }

    @Override
    public void logout() {
        transmission.disconnect();
    }

    @Override
    public void disconnect() {
        transmission.closeAll(Connection.destroyClose);
    }

    @Override
    public void changeToken(String token, Reply<Response> callback) {
        // The callback is passed straight to authenticate, which alone decides when and whether it
        // is invoked.
        transmission.authenticate(token, callback);
    }

    @Override
    public void release() {
        LwpBootstrap.getInstance().stop();
    }

    @Override
    public void setNetworkListener(NetworkListener listener) {
        transmission.addListener(listener);
    }

    @Override
    public void refreshCacheHeader() {
        transmission.wakeMaster();
    }

    @Override
    public void syncCacheHeader() {
        transmission.stopSchedule();
    }
}
