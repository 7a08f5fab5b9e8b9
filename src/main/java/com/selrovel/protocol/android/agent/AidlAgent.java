/*
 * Sends lwp requests and responses across an AIDL binder, queuing them while no service is
 * attached. Reply callbacks are stored by message id when sending. When ReceiveService hands a
 * response to handleResponse, the callback is removed and invoked, so each one fires at most once.
 * attachService and the queuing branches share one lock, so a bundle is either queued before a
 * flush or sent directly, never stranded. Remote failures become NETWORK_BROKEN responses where a
 * request callback exists.
 */
package com.selrovel.protocol.android.agent;

import android.os.Bundle;
import android.os.RemoteException;

import com.selrovel.protocol.IAidlService;
import com.selrovel.protocol.android.NetworkListener;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.core.BundleConverter;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Message2;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class AidlAgent implements ConnectionAgent {

    /**
     * Null until the binder connects. Read outside the lock on the fast path.
     */
    IAidlService service;
    /**
     * Guarded by lock. It holds both requests and responses, in the order they were sent.
     */
    List<Bundle> pendingBundles = new ArrayList<Bundle>();
    final ReentrantLock lock = new ReentrantLock();
    /**
     * A synchronized map, because responses and sends can arrive on different threads.
     */
    Map<String, Reply<Response>> callbacks = Collections.synchronizedMap(new HashMap<String, Reply<Response>>());

    @Override
    public void send(Request request) {
        try {
            // The callback is registered before sending or queuing, so a fast reply can always
            // find it.
            callbacks.put(request.getId(), request.getReply());
            request.attr(Attributes.REMOTE).set(true);
            Bundle reqB = BundleConverter.toBundle(request);
            if (service == null) {
                lock.lock();
                try {
                    // Re-checked under the lock, because attachService may have set the service
                    // and flushed the queue since the first check.
                    if (service == null) {
                        pendingBundles.add(reqB);
                        return;
                    }
                } finally {
                    lock.unlock();
                }
            }
            service.send(reqB);
        } catch (RemoteException e) {
            e.printStackTrace();
            // A local NETWORK_BROKEN response goes through handleResponse, which both invokes and
            // removes the stored callback.
            handleResponse(Response.response(request, Constants.Status.NETWORK_BROKEN).build());
        }
    }

    @Override
    public void logout() {
        if(service != null) {
            try {
                service.logout();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void refreshCacheHeader() {
        if(service != null) {
            try {
                service.refreshCacheHeader();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void disconnect() {
        if(service != null) {
            try {
                service.disconnect();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void changeToken(String token, Reply<Response> callback) {
        // Token changes are not queued. Without a service the callback fails at once with
        // NETWORK_BROKEN.
        if (service == null) {
            if (callback != null) {
                callback.on(new Response(Constants.Status.NETWORK_BROKEN.code));
            }
            return;
        }
        // A random id links the later tokenChanged reply to this callback through handleResponse.
        String id = UUID.randomUUID().toString();
        try {
            callbacks.put(id, callback);
            service.tokenChanged(id, token);
        } catch (RemoteException e) {
            e.printStackTrace();
            // The callback is removed before failing it, so a late reply with this id is ignored.
            callbacks.remove(id);
            if (callback != null) {
                callback.on(new Response(Constants.Status.NETWORK_BROKEN.code));
            }
        }
    }

    /**
     * No local resources to release. The remote side is left untouched.
     */
    @Override
    public void release() {

    }

    @Override
    public void setNetworkListener(NetworkListener listener) {
    }

    @Override
    public void syncCacheHeader() {
        if(service != null) {
            try {
                // Issues the same remote call as refreshCacheHeader.
                service.refreshCacheHeader();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void attachService(IAidlService service) {
        lock.lock();
        try {
            this.service = service;
            if (service != null && !pendingBundles.isEmpty()) {
                for (Bundle request : pendingBundles) {
                    try {
                        service.send(request);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        // Only queued Requests get a failure response. A queued Response that
                        // fails is only logged.
                        Message2 message = BundleConverter.fromBundle(request);
                        if (message instanceof Request) {
                            handleResponse(Response.response((Request) message, Constants.Status.NETWORK_BROKEN).build());
                        }
                    }
                }
                // The queue is cleared after the loop, whether or not individual sends failed.
                pendingBundles.clear();
            }
        } finally {
            lock.unlock();
        }
    }

    public void handleResponse(Response response) {
        // Unknown or already-answered ids return null here, so duplicate responses are dropped.
        Reply<Response> callback = callbacks.remove(response.getId());
        if( callback != null )
            callback.on(response);
    }

    public void sendResponse(Response response) {
        Bundle resp = BundleConverter.toBundle(response);
        if (service == null) {
            lock.lock();
            try {
                if (service == null) {
                    pendingBundles.add(resp);
                    return;
                }
            } finally {
                lock.unlock();
            }
        }
        try {
            service.send(resp);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
