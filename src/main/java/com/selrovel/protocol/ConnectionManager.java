/*
 * Runs a client's set of protocol connections: one master, an optional backup that can take over
 * as master, and up to two slaver connections. Outgoing messages pass through send into
 * masterQueue or slaverQueue, which the I/O connector drains through poll. Each request is
 * registered in pendingRequests under its id, and whichever comes first settles it: a response in
 * onMessage, a RequestTimeoutTask, or failRequest. When a connection connects it is authenticated
 * by ConnectionAuthTask, and after that takeMessage releases queued messages that need auth. When
 * a connection drops or fails, retryRequests puts its unanswered requests back in a queue, or
 * fails them. setExtension must run before any connection opens, because buildCacheHeaders and
 * initIo read the extension.
 */
package com.selrovel.protocol;

import android.content.Context;
import android.os.SystemClock;

import com.selrovel.protocol.android.DeviceListener;
import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.android.ExtensionWrap;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.NetworkListener;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.android.TokenListener;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.connection.BioPoller;
import com.selrovel.protocol.connection.Connection;
import com.selrovel.protocol.connection.IoPoll;
import com.selrovel.protocol.connection.KeepAliveManager;
import com.selrovel.protocol.connection.NioReactor;
import com.selrovel.protocol.connection.SessionContext;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Message2;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.MessageQueue;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;
import com.selrovel.protocol.log.LogManager2;
import com.selrovel.protocol.log.LogUploader;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.PerfLogger;
import com.selrovel.protocol.network.NetworkInfo;
import com.selrovel.protocol.push.CommandHandler;
import com.selrovel.protocol.push.PushDispatch;
import com.selrovel.protocol.schedule.ScheduleEngine;
import com.selrovel.protocol.thread.IoExecutor;
import com.selrovel.protocol.util.DeviceInfo;
import com.selrovel.protocol.util.PublicKeys;
import com.selrovel.protocol.util.SignUtils;
import com.selrovel.protocol.util.StringUtils;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * The connections created by ioConnector call back into this object: poll, putBack, onMessageSent
 * and onMessage on the data path, and onConnected, onDisconnected and onConnectFailed for
 * lifecycle; KeepAliveManager calls reconnect.
 */
public class ConnectionManager
        implements Attributes, Connection.ConnectionListener2, Connection.ConnectionCallback, KeepAliveManager.HeartbeatCallback, CommandHandler.Command {

    /**
     * volatile because executor tasks replace and read it; onAuthed sets it to an authenticated
     * backup, and resetMasterRequests sets it to null so ensureConnected opens a new one.
     */
    volatile Connection masterConnection;

    /**
     * Created by BackupConnectTask while the master is authed; if it authenticates, onAuthed swaps
     * it with the master and closes the old master.
     */
    volatile Connection backupConnection;

    /**
     * Holds one NioReactor or BioPoller at a time; initIo replaces it when the requested I/O type
     * differs.
     */
    IoPoll ioConnector;

    /**
     * Started from onDisconnected or onConnectFailed when the master is lost and AUTO_RECONNECT is
     * set; stopped once a master authenticates or on reset.
     */
    KeepAliveManager keepAliveManager;

    /**
     * Passed to the master and backup connections but not to slavers; once isAuthed is set, a new
     * master connection skips token auth in onConnected.
     */
    SessionContext session;

    IoExecutor ioExecutor;

    ScheduleEngine scheduleEngine;

    /**
     * Stays null until onNetworkChange or onConnected sets it; send treats null as unavailable.
     */
    NetworkInfo.NetworkState networkState;

    /**
     * Never holds more than ConnectType.SLAVER.maxCount entries, because openConnection checks the
     * count before adding.
     */
    volatile List<Connection> slaverConnections;

    List<NetworkListener> networkListeners;

    Logger logger = LogManager2.getSdkLogger();

    /**
     * Holds every message without the SLAVER attribute, push acknowledgements, and requests put
     * back from the master or backup.
     */
    MessageQueue masterQueue = new MessageQueue();
    /**
     * Holds SLAVER messages; its emptiness drives slaver reconnects and the idle and ping timers.
     */
    MessageQueue slaverQueue = new MessageQueue();

    /**
     * An entry means a request still waits for its outcome; each completion path removes the id
     * first, and only the path that gets a non-null request delivers a reply.
     */
    final Map<String, Request> pendingRequests = Collections.synchronizedMap(new HashMap<String, Request>());

    /**
     * Starts at construction time, so sendPing skips heartbeats for the first two minutes.
     */
    private long lastHeartbeatTime = SystemClock.elapsedRealtime();

    /**
     * Non-null while a device registration is outstanding; this blocks a second one until its
     * reply arrives or the master is reset.
     */
    private Request deviceAuthRequest = null;

    /**
     * Non-null while a token auth is outstanding; a master auth task does nothing while it is set.
     */
    private Request tokenAuthRequest = null;

    /**
     * Guarded by stateLock together with slaverPingTask; at most one of the two timers runs at a
     * time.
     */
    private SlaverIdleTask slaverIdleTask = null;

    private SlaverPingTask slaverPingTask = null;

    private ReentrantLock stateLock = new ReentrantLock();

    /**
     * Tracks only non-SLAVER requests marked ABANDON_NETWORK_FAILED; when the master disconnects
     * they are dropped without a reply.
     */
    private List<Request> inFlightRequests = new CopyOnWriteArrayList<>();

    /**
     * Last token accepted by authenticate; while it is null, ConnectionAuthTask takes the
     * device-registration path and asks the extension for a token.
     */
    volatile String authToken = null;

    Extension extension;

    /**
     * ext may be null here, but setExtension must then be called before any connection opens,
     * since later code calls methods on extension.
     */
    public ConnectionManager(IoExecutor util, Extension ext, ScheduleEngine scheduleEngine) {
        this.extension = ext;
        slaverConnections = new CopyOnWriteArrayList<>();
        this.ioExecutor = util;
        networkListeners = new CopyOnWriteArrayList<>();
        keepAliveManager = new KeepAliveManager(util, this);
        this.scheduleEngine = scheduleEngine;
        if (ext != null) {
            // Replaces the raw ext assigned above with an ExtensionWrap and configures both
            // queues.
            setExtension(ext);
        }
        session = new SessionContext();
    }

    /**
     * Gives both queues the URIs that may be sent before auth and the vhost, and sets the global
     * PublicKeys.keys from the extension.
     */
    public void setExtension(Extension ext) {
        this.extension = new ExtensionWrap(ext);
        masterQueue.setNoAuthUris(ext.noAuthUris());
        masterQueue.setVhost(ext.vhost());
        slaverQueue.setNoAuthUris(ext.noAuthUris());
        slaverQueue.setVhost(ext.vhost());
        PublicKeys.keys = ext.pubkeys();
    }

    /**
     * Closes everything with resetClose but leaves the keep-alive manager running, so
     * auto-reconnect may reopen the master.
     */
    public void disconnect() {
        resetState(Connection.resetClose);
    }

    /**
     * Stops keep-alive first, then closes with destroyClose; onDisconnected and onConnectFailed
     * skip auto-reconnect only when the cause is a DestroyCloseException.
     */
    public void reset() {
        keepAliveManager.stopKeepAlive();
        resetState(Connection.destroyClose);
    }

    /**
     * Clears the token, both queues and pendingRequests before closing, so requests in progress
     * get no reply: their timeout tasks find no pending entry, and the close callbacks have
     * nothing to retry.
     */
    private void resetState(IOException cause) {
        authToken = null;
        masterQueue.clear();
        slaverQueue.clear();
        pendingRequests.clear();
        session.reset();
        closeAll(cause);
    }

    /**
     * Reopens missing connections first, so the heartbeat goes out on an existing master or is
     * skipped.
     */
    public void maintain() {
        ensureConnected();
        sendPing();
    }

    /**
     * Sends at most one heartbeat at a time, and no more than one per two minutes, and only over a
     * connected master.
     */
    private void sendPing() {
        try {
            if (masterConnection == null || !masterConnection.connected) {
                logger.info("[Ping] master not connected");
                return;
            }
            // The fixed id lets the containsKey check below detect a heartbeat that is still
            // pending, since every heartbeat uses the same id.
            MessageID mid = new MessageID("0", 0);
            if (pendingRequests.containsKey(mid.getId())) {
                logger.info("[Ping] master already sent heartbeat");
                return;
            }
            long current = SystemClock.elapsedRealtime();
            // For example, 90000 ms since the last heartbeat skips it, while 120000 ms or more
            // sends one.
            if (current - lastHeartbeatTime < 120000L) {
                logger.info("[Ping] master last heartbeat less than 2 minutes");
                return;
            }
            Request ping = Request.request("/!", mid, (int)Config.PING_INTERVAL);
            ping.attr(HEART_BEAT).set(true);
            // A heartbeat that times out closes every connection with PingTimeoutException; the
            // resulting onDisconnected may restart keep-alive.
            ping.setReply(new Reply<Response>() {
                @Override
                public void on(Response msg) {
                    int code = msg.status().code;
                    logger.info("[Ping] response " + code);
                    if (code == Constants.Status.REQUEST_TIMEOUT.code) {
                        closeAll(new Connection.PingTimeoutException());
                    }
                }
            });
            send(ping);
            // Updated only after send returns, so a heartbeat that throws does not push back the
            // next attempt.
            lastHeartbeatTime = current;
        } catch (Exception e) {
            logger.logException("[Ping] error", e);
        }
    }

    /**
     * The master opens only when absent; a slaver opens only when slaver work is queued.
     */
    private void ensureConnected() {
        if (masterConnection == null) {
            openConnection(Config.CONNECTION_MODE, ConnectType.MASTER);
        }
        if (!slaverQueue.isEmpty()) {
            openConnection(Config.CONNECTION_MODE, ConnectType.SLAVER);
        }
    }

    /**
     * synchronized so concurrent callers cannot both see masterConnection as null and create two
     * masters. initIo runs even when the master already exists, so this call can still switch the
     * connector type.
     */
    synchronized void openConnection(Connection.IoType ioType, ConnectType type) {
        Connection connection = null;
        initIo(ioType);
        Map<String, String> cacheHeader = buildCacheHeaders();

        if (type == ConnectType.MASTER) {
            if (masterConnection != null) {
                logger.infof("[Connection] master connection already init %s", masterConnection.describe());
                return;
            }
            // The master gets the shared session; slavers below get null, so they always do a
            // token auth.
            connection = ioConnector.createConnection(this, cacheHeader, session);
            masterConnection = connection;
        } else {
            // With maxCount 2 and two slavers already open, connection stays null and nothing
            // starts.
            if (slaverConnections.size() < ConnectType.SLAVER.maxCount) {
                connection = ioConnector.createConnection(this, cacheHeader, null);
                slaverConnections.add(connection);
            }
        }

        if (connection != null) {
            connection.attr(CONNECT_TYPE).set(type);
            logger.infof("[Connection] init connection %s %s to %s", ioType, type, connection.describe());
            startConnect(connection);
        }
    }

    /**
     * Extension headers come first, then ua, did and net-type are filled only when absent. vhost
     * always overrides, so an extension-supplied vhost header is replaced by extension.vhost().
     */
    Map<String, String> buildCacheHeaders() {
        Map<String, String> cacheHeaders = new HashMap<String, String>();
        if (extension.cacheHeaders() != null) {
            cacheHeaders.putAll(extension.cacheHeaders());
        }
        if (!cacheHeaders.containsKey("ua")) {
            cacheHeaders.put("ua", DeviceInfo.getUserAgent());
        }
        if (!cacheHeaders.containsKey("did")) {
            cacheHeaders.put("did", DeviceInfo.getDeviceId());
        }
        if (extension != null && extension.vhost() != null) {
            cacheHeaders.put("vhost", extension.vhost());
        }
        if (!cacheHeaders.containsKey("net-type")) {
            // Reads the current network type from DeviceInfo rather than from networkState.
            cacheHeaders.put("net-type", DeviceInfo.getNetworkState((Context) null).type.typeName);
        }
        return cacheHeaders;

    }

    /**
     * Keeps the current connector if it is already of the requested kind; otherwise destroys it
     * and starts a new one. A failure is only logged.
     */
    void initIo(Connection.IoType ioType) {
        if (ioType == Connection.IoType.NIO) {
            try {
                if (ioConnector != null) {
                    if (ioConnector instanceof NioReactor) {
                        return;
                    }
                    ioConnector.destroy();
                }
                // The connector receives the extension's no-ack push and RPC URIs.
                ioConnector = new NioReactor(ioExecutor, this, extension.noAckPushUri(), extension.noAckRpcUri());
                ioConnector.start();
            } catch (Exception e) {
                logger.logException("[IO] nio poll error", e);
            }
        }
        if (ioType == Connection.IoType.BIO) {
            try {
                if (ioConnector != null) {
                    if (ioConnector instanceof BioPoller) {
                        return;
                    }
                    ioConnector.destroy();
                }
                ioConnector = new BioPoller(ioExecutor, this, extension.noAckPushUri(), extension.noAckRpcUri());
                ioConnector.start();
            } catch (Exception e) {
                logger.logException("[IO] bio poll error", e);
            }
        }
    }

    /**
     * Connecting runs on the executor with the next URI from scheduleEngine, and a null URI is
     * reported through onConnectFailed. A 60-second task closes the connection if it has not
     * connected by then. That task is stored under TIMEOUT_TASK so onAuthed or onConnectFailed can
     * cancel it.
     */
    private void startConnect(final Connection connection) {
        ioExecutor.execute(new IoExecutor.NamedTask("connect") {
            public void run() {
                if (connection != null) {
                    URI uri = scheduleEngine.nextUri();
                    logger.infof("[Connection] start connection %s to %s", uri, connection.describe());
                    if (uri == null) {
                        onConnectFailed(connection, new SocketException("uri is null"));
                    } else {
                        connection.connect(uri, extension.vhost());
                    }
                }
            }
        });
        // Wakes the connector so it handles the new connection without waiting for its current
        // poll to end.
        ioConnector.wakeup();
        IoExecutor.NamedTask timeout = new IoExecutor.NamedTask("connect-timeout", 60 * 1000) {
            public void run() {
                if (connection != null && !connection.connected) {
                    if (!connection.closed) {
                        connection.close(new Connection.ConnectionException("connect timeout"));
                    }
                }
            }
        };
        ioExecutor.execute(timeout);
        if (connection != null) {
            connection.attr(TIMEOUT_TASK).set(timeout);
        }
    }

    /**
     * For requests: assigns a missing id, records the pend time, registers the request as pending
     * and schedules a timeout or backup task. Then the message is routed by SLAVER to a queue and
     * the connector is woken so a connection polls it.
     */
    public void send(Message2 msg) {
        if (msg instanceof Request) {
            Request request = (Request)msg;
            if (request.getMessageID() == null) {
                request.setMessageID(MessageID.newMid());
            }
            request.setPendTime(SystemClock.elapsedRealtime());
            String id = request.getId();
            pendingRequests.put(id, request);

            // Only master-path requests marked ABANDON_NETWORK_FAILED are tracked, once each.
            if (!msg.hasAttr(SLAVER) &&
                    request.hasAttr(ABANDON_NETWORK_FAILED)) {
                if (!inFlightRequests.contains(request)) {
                    inFlightRequests.add(request);
                }
            }

            // With no usable network, a request that will not be retried has its timeout cut to
            // REQUEST_TIMEOUT, so it fails sooner.
            if ((networkState == null || !networkState.available) &&
                    !request.booleanAttr(RETRY)) {
                if (request.getTimeout() > Config.REQUEST_TIMEOUT) {
                    request.setTimeout(Config.REQUEST_TIMEOUT);
                }
            }

            IoExecutor.NamedTask task;
            // A retryable request on an authed master, with keep-alive enabled, gets a
            // BackupConnectTask after READ_TIMEOUT instead. If the request is still pending then,
            // that task probes with a backup connection and only then schedules the normal
            // timeout.
            if (!Config.ENABLE_KEEP_ALIVE ||
                    masterConnection == null ||
                    !masterConnection.authed ||
                    !request.booleanAttr(RETRY)) {
                // normal
                task = new RequestTimeoutTask(request);
            } else {
                task = new BackupConnectTask(request, Config.READ_TIMEOUT);
            }
            ioExecutor.execute(task);
        }
        // New slaver work cancels a pending idle close and starts the ping timer. The outer null
        // check avoids taking the lock, and the inner recheck under stateLock handles a race with
        // startSlaverIdle.
        if (msg.hasAttr(SLAVER)) {
            if (slaverIdleTask != null) {
                try {
                    stateLock.lock();
                    if (slaverIdleTask != null) {
                        logger.info("[Connection] send again, remove idle timer");
                        slaverIdleTask.stop();
                        ioExecutor.cancel((Runnable) slaverIdleTask);
                        slaverIdleTask = null;
                    }
                    if (slaverPingTask == null) {
                        slaverPingTask = new SlaverPingTask("slaver-ping");
                        ioExecutor.execute(slaverPingTask);
                        logger.info("[Connection] slave ping timer start");
                    }
                } finally {
                    stateLock.unlock();
                }
            }
            // The slaver is opened before the message is queued; openConnection rechecks the
            // count, since it is synchronized.
            if (slaverConnections.size() < ConnectType.SLAVER.maxCount) {
                openConnection(Config.CONNECTION_MODE, ConnectType.SLAVER);
            }
            slaverQueue.put(msg);
        } else {
            // PRE_SLAVER warms up a slaver connection while this message still goes through the
            // master.
            if (msg.hasAttr(PRE_SLAVER)) {
                if (slaverConnections.size() < ConnectType.SLAVER.maxCount) {
                    openConnection(Config.CONNECTION_MODE, ConnectType.SLAVER);
                }
            }
            masterQueue.put(msg);
        }
        if (ioConnector != null) {
            ioConnector.wakeup();
        }
    }

    /**
     * A Response is matched to its request by removing the id from pendingRequests. A miss means a
     * timeout or failure already settled it, so the response is only logged.
     */
    @Override
    public void onMessage(Connection connection, Message2 msg) {
        if (msg instanceof Response) {
            String id = msg.getId();
            Request request = pendingRequests.remove(id);
            if (request == null) {
                String startLine = String.valueOf(((Response)msg).startLine());
                logger.warnf("[Request] Receive response after timeout %s %s", startLine, id);
            } else {
                inFlightRequests.remove(request);
                IoExecutor.NamedTask timeout = request.attr(TIMEOUT_TASK).get();
                if (timeout != null) {
                    // Cancels the pending timeout so it cannot also fail a request that was
                    // answered.
                    ioExecutor.cancel((Runnable) timeout);
                }
                // Dropping the payload cache entry keeps retryRequests from resending an answered
                // request if this connection later drops.
                connection.getPayloadCache().remove(id);
                request.setEndTime(SystemClock.elapsedRealtime());
                Response response = (Response)msg;
                if (request.hasAttr(SLAVER)) {
                    // A finished slaver request may start the idle timer once no slaver work
                    // remains.
                    startSlaverIdle();
                }
                logAccess(request, response, networkListeners);
                // REMOTE requests are answered through LWP instead of their Reply.
                if (request.booleanAttr(REMOTE)) {
                    LWP.onRemoteMessage(response);
                } else {
                    if (request.getReply() == null) {
                        logger.logError("[Request] Reply is null " + request.startLine());
                    } else {
                        request.getReply().on(response);
                    }
                }
            }
        } else {
            // Any other incoming message is treated as a pushed Request. The logged size counts
            // the header twice, so h=100 and b=50 logs 250 while listeners receive 150.
            final Request request = (Request)msg;
            final int h = request.attr(SIZE_OF_HEADER).get();
            final int b = request.attr(SIZE_OF_BODY).get();
            logger.infof("[Push] receive %s %s %s", request.startLine(), request.getId(), h * 2 + b);
            logger.debugf("[Push] size %s %s", h, b);
            for (NetworkListener listener : networkListeners) {
                listener.onRequest(0, h + b, request.startLine());
            }
            // The push's reply goes back through masterQueue, whichever connection delivered the
            // push, unless NO_ACK is set to true.
            request.setReply(new Reply<Response>() {
                @Override
                public void on(Response msg) {
                    Boolean noAck = request.attr(NO_ACK).get();
                    if (noAck == null || !noAck) {
                        masterQueue.put(msg);
                    }
                    logger.infof("[Push] callback %s %s %s", request.startLine(), request.getId(), msg.startLine());
                }
            });
            // A push that PushDispatch does not handle is marked REMOTE and forwarded through LWP.
            if (!PushDispatch.dispatch(request)) {
                request.attr(REMOTE).set(true);
                LWP.onRemoteMessage(request);
            }
        }
    }

    /**
     * Starts the idle close timer only when none exists and no slaver work is queued, and stops
     * the ping timer at the same time. The recheck inside stateLock matches the one in send.
     */
    private void startSlaverIdle() {
        if (slaverIdleTask == null) {
            if (slaverQueue.isEmpty()) {
                stateLock.lock();
                try {
                    if (slaverIdleTask == null) {
                        slaverIdleTask = new SlaverIdleTask("slaver-idle");
                        ioExecutor.execute(slaverIdleTask);
                        logger.info("[Connection] slave idle timer start");
                    }
                    if (slaverPingTask != null) {
                        slaverPingTask.stop();
                        ioExecutor.cancel((Runnable) slaverPingTask);
                        slaverPingTask = null;
                        logger.info("[Connection] slave ping timer stop");
                    }
                } finally {
                    stateLock.unlock();
                }
            }
        }
    }

    /**
     * The master side uses takeMessage, which holds back messages the connection may not send yet.
     * A WIFI_ONLY request seen while off WiFi is failed with REQUEST_CANCELLED and the next
     * message is polled recursively, once per cancelled request. Slavers poll slaverQueue
     * directly, and any exception yields null.
     */
    @Override
    public Message2 poll(Connection connection, long timeout) {
        Message2 out = null;
        try {
            if (connection.attr(CONNECT_TYPE).get() == ConnectType.MASTER) {
                out = takeMessage(connection, timeout);
                if (out instanceof Request
                        && out.booleanAttr(WIFI_ONLY)
                        && networkState != null
                        && networkState.type != NetworkInfo.NetworkType.WIFI) {
                    failRequest((Request)out, Constants.Status.REQUEST_CANCELLED);
                    out = poll(connection, timeout);
                }
            } else {
                out = slaverQueue.poll(timeout);
            }
        } catch (Exception e) {
            logger.logException("[IO] poll message error", e);
        }
        return out;
    }

    /**
     * Returns a message the connection could not send to the queue matching the connection's type,
     * so a backup's messages go to masterQueue.
     */
    @Override
    public void putBack(Connection connection, Message2 msg) {
        logger.info(String.format("[Request] put back %s %s", msg.startLine(), msg.getId()));
        if (connection.attr(CONNECT_TYPE).get() == ConnectType.MASTER) {
            masterQueue.put(msg);
        } else {
            slaverQueue.put(msg);
        }
    }

    /**
     * Wakes masterQueue waiters each time; slaverQueue is signalled only when it holds work.
     */
    @Override
    public void signalQueues() {
        masterQueue.signal();
        if (!slaverQueue.isEmpty()) {
            slaverQueue.signal();
        }
    }

    /**
     * SEND_BY lets logAccess report which connection carried the request.
     */
    @Override
    public void onMessageSent(Message2 msg, Connection connection) {
        if (msg instanceof Request) {
            Request request = (Request)msg;
            request.setSendTime(SystemClock.elapsedRealtime());
            msg.attr(SEND_BY).set(connection);
        }

    }

    @Override
    public void doExecute(String cmd, Callback<String> callback) {

    }

    /**
     * A null callback becomes a no-op, a null token answers BAD_REQUEST, and a repeated token
     * answers OK at once. For a new token: a null master answers NETWORK_BROKEN, and an unauthed
     * master gets an auth task that carries the callback. Backup and slaver connections are authed
     * without callbacks.
     */
    public synchronized void authenticate(String token, Reply<Response> callback) {
        if (callback == null) {
            logger.logError("[Auth] callback empty");
            callback = new Reply<Response>() {
                @Override
                public void on(Response msg) {
                }
            };
        }
        if (token == null) {
            logger.logError("[Auth] token is null");
            callback.on(new Response(Constants.Status.BAD_REQUEST.code));
        } else {
            if (token.equals(authToken)) {
                logger.info("[Auth] same auth token " + token.hashCode());
                callback.on(new Response(Constants.Status.OK.code));
            } else {
                logger.info("[Auth] new token " + token.hashCode() + " last token "
                        + (authToken == null ? "null" : String.valueOf(authToken.hashCode())));
                authToken = token;
                if (masterConnection == null || masterConnection.authed) {
                    if (masterConnection == null) {
                        logger.info("[Auth] master is null");
                        callback.on(new Response(Constants.Status.NETWORK_BROKEN.code));
                    } else if (session.isAuthed() || masterConnection == null || !masterConnection.authed) {
                        logger.info("[Auth] master has authed");
                        callback.on(new Response(Constants.Status.OK.code));
                    } else {
                        masterConnection.authed = false;
                        logger.info("[Auth] master not authed after backup refresh");
                    }
                } else {
                    authConnection(masterConnection, callback);
                }
                if (backupConnection != null && !backupConnection.authed) {
                    authConnection(backupConnection, null);
                }
                for (Connection c : slaverConnections) {
                    if (!c.authed) {
                        authConnection(c, null);
                    }
                }
            }
        }
    }

    /**
     * Auth always runs on the executor, never on the caller's thread.
     */
    private void authConnection(Connection c, Reply<Response> callback) {
        ioExecutor.execute(new ConnectionAuthTask(c, callback));
    }

    /**
     * Each run picks one auth path for one connection. With no token it may start device
     * registration on a connected master, then asks the extension for a token. With a token it
     * skips connections already authed or not connected, reuses an authed session for the master,
     * and otherwise sends a token auth.
     */
    class ConnectionAuthTask extends IoExecutor.NamedTask {
        Connection connection;
        Reply<Response> callback;

        ConnectionAuthTask(Connection c, Reply<Response> callback) {
            super("conn-auth");
            connection = c;
            this.callback = callback;
        }

        @Override
        public void run() {
            logger.info("[Connection] auth task run");
            boolean isMaster = connection.attr(CONNECT_TYPE).get() == ConnectType.MASTER;
            if (authToken == null) {
                if (StringUtils.isEmpty(extension.appSecret())) {
                    logger.info("[connection] device push init, app secret empty");
                } else if (connection.connected && !connection.authed && !session.isAuthed() && isMaster) {
                    if (deviceAuthRequest != null) {
                        logger.info("[connection] device push already initial");
                    } else {
                        logger.info("[connection] device push init");
                        Request request = createDeviceAuthRequest();
                        // Stored even when null, so a failed build lets a later run try again.
                        deviceAuthRequest = request;
                        if (request != null) {
                            request.setPendTime(SystemClock.elapsedRealtime());
                            pendingRequests.put(request.getId(), request);
                            RequestTimeoutTask timeout = new RequestTimeoutTask(request);
                            ioExecutor.execute(timeout);
                            // Auth requests bypass the queues and are written directly, because
                            // takeMessage would hold them back on an unauthed connection. The
                            // timeout task is still scheduled first.
                            ioExecutor.execute(new AuthRequestTask(request, connection));
                        }
                    }
                }
                logger.info("[Connection] last auth token is null");
                // Runs after either branch above whenever no token is known.
                extension.tokenRequired();
            } else if (connection.authed){
                logger.info("[Connection] authed");
            } else if (!connection.connected || connection.closed){
                logger.info("[Connection] not connected");
            } else if (isMaster && session.isAuthed()) {
                logger.info("[Connection] session authed");
                onAuthed(connection);
            } else if (isMaster && tokenAuthRequest != null) {
                logger.info("[Connection] connection already authing");
            } else {
                logger.info("[Connection] start auth");
                Request request = Request.newRequest(extension.authUri());
                tokenAuthRequest = request;
                request.header("token", authToken);
                if(!isMaster){
                    // Slaver connections authenticate without subscribing.
                    request.header("subscribe", "false");
                }
                addAuthHeaders(request);
                final boolean finalIsMaster = isMaster;
                Reply<Response> _callback = new Reply<Response>() {
                    @Override
                    public void on(Response msg) {
                        try {
                            // Cleared first so a resubmitted task can start a new auth.
                            tokenAuthRequest = null;
                            // A reg-uid header updates Config.HOST and Config._UID and is saved
                            // under the key "l_u".
                            if (msg.contains("reg-uid")) {
                                Config.HOST = msg.header("reg-uid");
                                Config._UID = Config.HOST;
                                DeviceInfo.saveValue("l_u", Config.HOST);
                            }
                            PerfLogger.logRemote(Config.HOST, msg.header("real-ip"), connection.getUri().getHost());
                            connection.state.register.end();
                            if (msg.status() == Constants.Status.OK) {
                                onAuthed(connection);
                                extension.tokenAuthResult(TokenListener.AuthResult.OK);
                            } else if (msg.status() == Constants.Status.UNAUTHORIZED) {
                                extension.tokenInvalid();
                            } else if (msg.status() == Constants.Status.TRY_LATER) {
                                // TRY_LATER resubmits this task with the delay raised by 10
                                // seconds each time. From a delay of 0 it retries at 10, 20, 30
                                // and 40 seconds, then reports SERVER_ERROR.
                                if (delay > 30 * 1000) {
                                    extension.tokenAuthResult(TokenListener.AuthResult.SERVER_ERROR);
                                } else {
                                    delay += 10 * 1000;
                                    ioExecutor.execute(ConnectionAuthTask.this);
                                }
                            } else {
                                extension.tokenAuthResult(TokenListener.AuthResult.SERVER_ERROR);
                            }
                        } finally {
                            // In finally so the master's callback fires even if the handling above
                            // throws; slaver results never reach it.
                            if (callback != null && finalIsMaster) {
                                callback.on(msg);
                            }
                        }
                    }
                };
                request.setReply(_callback);
                // Registered and timed like an ordinary request, so a response, a timeout or
                // retryRequests can settle it. The register timer begins just before.
                request.setPendTime(SystemClock.elapsedRealtime());
                connection.state.register.begin();
                pendingRequests.put(request.getId(), request);
                RequestTimeoutTask timeout = new RequestTimeoutTask(request);
                ioExecutor.execute(timeout);
                ioExecutor.execute(new AuthRequestTask(request, connection));
            }
        }
    }

    /**
     * Entries with an empty key or value are skipped.
     */
    private void addAuthHeaders(Request request) {
        if (extension.authHeaders() != null && extension.authHeaders().size() > 0) {
            for (Map.Entry<String, String> entry : extension.authHeaders().entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                    request.header(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * RETRY is false, so retryRequests fails this request instead of resending it. The body signs
     * the app secret, app-key, did and current time with SignUtils. A missing app-key or did, or
     * any exception, returns null.
     */
    private Request createDeviceAuthRequest() {
        Request request = Request.newRequest("/reg/init");
        request.attr(RETRY).set(false);

        addAuthHeaders(request);

        String appSecret = extension.appSecret();
        try {
            Map<String, String> cacheheaders = buildCacheHeaders();
            String appKey = cacheheaders.get("app-key");
            String did = cacheheaders.get("did");
            if (StringUtils.isEmpty(appKey) || StringUtils.isEmpty(did)) {
                logger.logError("[Connection] device auth init appKey/did emtpy");
                return null;
            }
            long timestamp = System.currentTimeMillis();
            String sign = SignUtils.sign(appSecret, appKey, did, timestamp);
            JSONObject signObj = new JSONObject();
            signObj.put("signature", sign);
            signObj.put("timestamp", timestamp);
            String body = signObj.toString();
            request.payload(body.getBytes());
        } catch (Throwable e) {
            logger.logException("[Connection] device auth init failed", e);
            return null;
        }
        Reply<Response> _callback = new Reply<Response>() {
            @Override
            public void on(Response msg) {
                // Cleared on every reply so a later auth task can register again.
                deviceAuthRequest = null;
                if (msg.status() == Constants.Status.OK) {
                    extension.deviceAuthResult(DeviceListener.DeviceAuthResult.OK);
                } else {
                    extension.deviceAuthResult(DeviceListener.DeviceAuthResult.SERVER_ERROR);
                }
            }
        };
        request.setReply(_callback);
        return request;
    }

    /**
     * The attempts counter lives on the task, and the same object is resubmitted, so it counts
     * across retries.
     */
    class AuthRequestTask extends IoExecutor.NamedTask {
        Request request;
        Connection connection;
        AtomicInteger attempts;
        AuthRequestTask(Request request, Connection c) {
            super("auth-request");
            this.request = request;
            connection = c;
            attempts = new AtomicInteger(0);
        }

        @Override
        public void run() {
            try {
                logger.info("[Auth] auth task running "+ connection);
                attempts.incrementAndGet();
                // Sends, records the send, flushes, then signals the queues so I/O loops waiting
                // in poll re-check the queues.
                connection.send(request);
                onMessageSent(request, connection);
                connection.flush();
                signalQueues();
            } catch (IOException ex) {
                logger.logException("[Connection] auth error, retry " + attempts.get() + " times", ex);
                // RetryLaterException resubmits with delay 20 until more than 10 attempts; the
                // 11th failure fails the request with NETWORK_BROKEN. Other IOExceptions are only
                // logged, and the request then ends by its timeout task.
                if (ex instanceof Connection.RetryLaterException) {
                    if (attempts.get() > 10) {
                        failRequest(request, Constants.Status.NETWORK_BROKEN);
                    } else {
                        delay = 20L;
                        ioExecutor.execute(this);
                    }
                }
            }
        }
    }

    /**
     * A message taken for a closed connection, or one that needs auth on an unauthed connection,
     * goes back on masterQueue and null is returned, so the caller sees no message for this poll.
     */
    private Message2 takeMessage(Connection connection, long timeout) throws InterruptedException {
        Message2 msg = masterQueue.poll(timeout);
        if (msg == null)
            return null;
        if (connection.closed) {
            logger.info("[Trace] "+ connection.describe() + " " + msg.startLine());
            masterQueue.put(msg);
            return null;
        }
        if (!connection.authed
                && masterQueue.needsAuth(msg)) {
            logger.debug("[Trace] "+ connection.describe()+", NotAuth yet " + msg.startLine());
            masterQueue.put(msg);
            return null;
        }
        return msg;
    }

    /**
     * A usable network closes the slavers and schedules a backup probe after 100 ms if the master
     * is connected, then reopens missing connections. Losing the network closes everything.
     */
    public void onNetworkChange(NetworkInfo.NetworkState state) {
        try {
            logger.info("[Network] network change " + state);
            networkState = state;
            if (networkState.available) {
                closeSlavers(Connection.networkChangeClose);
                if (masterConnection != null
                        && masterConnection.connected) {
                    // A null request makes BackupConnectTask skip its pending check and its
                    // timeout scheduling.
                    ioExecutor.execute(new BackupConnectTask(null, 100));
                }
                ensureConnected();
            } else {
                closeAll(Connection.networkChangeClose);
            }
        } catch (Throwable t) {
            logger.logException("[Network] change error", t);
        }
    }

    /**
     * The close runs on the executor and iterates a snapshot of the CopyOnWriteArrayList, so
     * removals in onDisconnected do not disturb it.
     */
    private void closeSlavers(final IOException cause) {
        if (!slaverConnections.isEmpty()) {
            ioExecutor.execute(new IoExecutor.NamedTask("close") {
                public void run() {
                    for (Connection connection : slaverConnections) {
                        closeConnection(connection, cause);
                    }
                }
            });
        }
    }

    public void closeAll(final IOException cause) {
        closeMaster(cause);
        closeSlavers(cause);
    }

    /**
     * masterConnection is read when the task runs, not when it is queued.
     */
    private void closeMaster(final IOException cause) {
        ioExecutor.execute(new IoExecutor.NamedTask("close") {
            public void run() {
                if (masterConnection != null) {
                    closeConnection(masterConnection, cause);
                }
            }
        });
    }

    private void closeConnection(Connection connection_, IOException cause) {
        if (connection_ != null) {
            connection_.close(cause);
        }
    }

    /**
     * Pushes freshly built cache headers to the current master, if any.
     */
    public void wakeMaster() {
        if (masterConnection != null) {
            masterConnection.refreshCacheHeader();
        }
    }

    public void stopSchedule() {
        scheduleEngine.stop();
    }

    /**
     * For the master: queue auth is reset and unanswered requests are requeued before
     * masterConnection is cleared, listeners are told, and keep-alive restarts unless the cause is
     * a DestroyCloseException. Then every in-flight request is dropped without a reply.
     */
    @Override
    public void onDisconnected(Connection connection, Throwable cause) {
        if (connection == masterConnection) {
            masterQueue.resetAuth();
            retryRequests(connection);
            resetMasterRequests();
            logger.logException("[Connection] master disconnect " + connection.describe(), cause);
            notifyDisconnected(cause);
            if (Config.AUTO_RECONNECT
                    && !(cause instanceof Connection.DestroyCloseException)) {
                keepAliveManager.startKeepAlive();
            }
            // Removing during iteration works because CopyOnWriteArrayList iterates a snapshot.
            for (Request request : inFlightRequests) {
                String id = request.getId();
                inFlightRequests.remove(request);
                pendingRequests.remove(id);
                IoExecutor.NamedTask timeout = request.attr(TIMEOUT_TASK).get();
                if (timeout != null) {
                    ioExecutor.cancel((Runnable) timeout);
                }
            }
        } else if (connection == backupConnection) {
            // A backup's requests go back to masterQueue, since its type is MASTER. This is also
            // the path an old master takes after onAuthed swaps it into backupConnection and
            // closes it.
            retryRequests(connection);
            backupConnection = null;
        } else {
            // When the last slaver leaves, slaverQueue auth is reset so queued work waits for a
            // fresh auth. A replacement opens if work remains.
            logger.logException("[Connection] slaver disconnect " + connection.describe(), cause);
            slaverConnections.remove(connection);
            if (slaverConnections.isEmpty()) {
                slaverQueue.resetAuth();
            }
            retryRequests(connection);
            if (!slaverQueue.isEmpty()) {
                openConnection(Config.CONNECTION_MODE, ConnectType.SLAVER);

            }
        }
        if (cause != null) {
            LogUploader.reportException("Disconnect", cause);
        }
    }

    /**
     * Also removes and cancels any device or token auth in progress without a reply, so the next
     * master can start a new one.
     */
    private void resetMasterRequests() {
        logger.info("[Connection] reset master " + masterConnection);
        masterConnection = null;
        if (deviceAuthRequest != null) {
            String id = deviceAuthRequest.getId();
            pendingRequests.remove(id);
            inFlightRequests.remove(deviceAuthRequest);
            masterQueue.remove(deviceAuthRequest);
            IoExecutor.NamedTask timeout = deviceAuthRequest.attr(TIMEOUT_TASK).get();
            if (timeout != null) {
                ioExecutor.cancel((Runnable) timeout);
            }
            logger.warn("[Connection] reset master connection, auth " + deviceAuthRequest.startLine() + " " + id);
            deviceAuthRequest = null;
        }
        if (tokenAuthRequest != null) {
            String id = tokenAuthRequest.getId();
            pendingRequests.remove(id);
            inFlightRequests.remove(tokenAuthRequest);
            masterQueue.remove(tokenAuthRequest);
            IoExecutor.NamedTask timeout = tokenAuthRequest.attr(TIMEOUT_TASK).get();
            if (timeout != null) {
                ioExecutor.cancel((Runnable) timeout);
            }
            logger.warn("[Connection] reset master connection, auth " + tokenAuthRequest.startLine() + " " + id);
            tokenAuthRequest = null;
        }
    }

    /**
     * The connection is unregistered and its unsent work requeued. Master failure notifies
     * unavailability once networkState's failure count is above 3, for example on the fourth
     * failure before any onConnected clears it.
     */
    @Override
    public void onConnectFailed(Connection connection, Throwable cause) {
        connection.state.setConnected(false);
        retryRequests(connection);
        ioConnector.unregister(connection);
        if (connection == masterConnection) {
            if (networkState != null && networkState.failureCount() > 3) {
                notifyUnavailable();
            }
            resetMasterRequests();
            if (Config.AUTO_RECONNECT && !(cause instanceof Connection.DestroyCloseException)) {
                keepAliveManager.ensureKeepAlive();
            }
            notifyFailed(cause);
            logger.logException("[Connection] master connect failed " + connection.describe(), cause);
        } else if (connection == backupConnection) {
            logger.logException("[Connection] backup connect failed " + connection.describe(), cause);
            backupConnection = null;
        } else if (slaverConnections.remove(connection)) {
            logger.logException("[Connection] slaver connect failed " + connection.describe(), cause);
        } else {
            logger.logException("[Connection] may master connect failed " + connection.describe(), cause);
        }
        // An unreachable network does not count against the URI in scheduleEngine; any other
        // cause, including a null cause or message, marks it failed.
        if (cause == null || cause.getMessage() == null || !cause.getMessage().contains("Network is unreachable")) {
            scheduleEngine.markFailed(connection.getUri());
        }
        // Cancels the 60-second connect timeout set in startConnect.
        IoExecutor.NamedTask t = connection.attr(TIMEOUT_TASK).get();
        if (t != null) {
            ioExecutor.cancel((Runnable) t);
        }
        if (cause != null) {
            LogUploader.reportException("ConnectFailed", cause);
        }
    }

    /**
     * synchronized so close callbacks from several connections do not requeue the same requests
     * twice. It handles two sources: the connection's pending message and the payload cache of
     * sent but unanswered requests.
     */
    private synchronized void retryRequests(Connection connection) {
        try {
            Message2 waitMessage = connection.getPendingMessage();
            if (waitMessage != null) {
                Request request = pendingRequests.remove(waitMessage.getId());
                if (request != null) {
                    // Each retry increments the message id's counter; when it passes 5, for
                    // example a returned 6, the request fails with NETWORK_BROKEN.
                    int seq = request.getMessageID().increment();
                    if (seq > 5) {
                        logger.logError("[Request] retry than 5 times , ignore");
                        failRequest(request, Constants.Status.NETWORK_BROKEN);
                        inFlightRequests.remove(request);
                    } else {
                        pendingRequests.put(waitMessage.getId(), request);

                        logger.info("[Request] request wait buffer " + waitMessage.getMessageID());
                        if (connection.attr(CONNECT_TYPE).get() == ConnectType.MASTER) {
                            masterQueue.put(waitMessage);
                        } else {
                            slaverQueue.put(waitMessage);
                        }
                    }
                }
            }
            if (!connection.getPayloadCache().isEmpty()) {
                // The key set is copied because the cache is cleared after the loop.
                Set<String> sendOutMessage = new HashSet<>(connection.getPayloadCache().keySet());
                for (String id : sendOutMessage) {
                    if (!pendingRequests.isEmpty() && pendingRequests.containsKey(id)) {
                        Request request = pendingRequests.remove(id);
                        logger.info("[Request] retry none response request " + id + " " + connection.describe());
                        // Requests not marked RETRY are failed at once instead of resent.
                        if (!request.booleanAttr(RETRY)) {
                            inFlightRequests.remove(request);
                            failRequest(request, Constants.Status.NETWORK_BROKEN);
                        } else {
                            int seq = request.getMessageID().increment();
                            if (seq > 5) {
                                logger.logError("[Request] retry than 5 times , ignore");
                                inFlightRequests.remove(request);
                                failRequest(request, Constants.Status.NETWORK_BROKEN);
                            } else {
                                pendingRequests.put(request.getId(), request);
                                if (connection.attr(CONNECT_TYPE).get() == ConnectType.MASTER) {
                                    masterQueue.put(request);
                                } else {
                                    slaverQueue.put(request);
                                }
                            }
                        }
                    }
                }
                connection.getPayloadCache().clear();
            }
        } catch (Throwable t) {
            logger.logException("[Retrieve] error", t);
        }
    }

    /**
     * rt is end time minus pend time, so queueing time is included. total sums all four sizes, for
     * example 200+50+300+1000 = 1550. The connection id is "-" when the request was never sent.
     */
    public void logAccess(Request request, Response response, List<NetworkListener> listeners) {
        int rh = request.intAttr(Attributes.SIZE_OF_HEADER);
        int rb = request.intAttr(Attributes.SIZE_OF_BODY);
        int resh = response.intAttr(Attributes.SIZE_OF_HEADER);
        int resb = response.intAttr(Attributes.SIZE_OF_BODY);
        long rt = request.getEndTime() - request.getPendTime();
        int total = rb + rh + resb + resh;
        PerfLogger.logUriOnce(request.startLine(), rt, total, response.status().code);
        String cid = "-";
        Connection sendBy = request.attr(SEND_BY).get();
        if (sendBy != null) {
            cid = sendBy.getConnId();
        }
        logger.info(String.format("[Access] %s %s %s %s %s %s (%s %s %s %s)", cid, request.startLine(), request.getId(),
                response.startLine(), rt, total, rh, rb, resh, resb));
        if (listeners != null) {
            for (NetworkListener listener : listeners) {
                listener.onRequest(rh + rb, resh + resb, request.startLine());
            }
        }
    }

    /**
     * The constructor stores this task under TIMEOUT_TASK, so the latest timeout created for a
     * request is the one that gets cancelled.
     */
    class RequestTimeoutTask extends IoExecutor.NamedTask {
        Request request;
        RequestTimeoutTask(Request request) {
            super("timeout-"+request.getId(), request.getTimeout());
            this.request = request;
            request.attr(TIMEOUT_TASK).set(this);
        }

        @Override
        public void run() {
            String id = request.getId();
            // Acts only if the request is still pending; a request still queued is also removed
            // from its queue and logged as never sent.
            Request re = pendingRequests.remove(id);
            inFlightRequests.remove(request);
            if (re != null) {
                if (masterQueue.remove(request)
                        || slaverQueue.remove(request)) {
                    logger.warn(String.format("[Request] not send and timeout %s %s", request.startLine(), request.getId()));
                }
                // Cleared before failRequest so it does not try to cancel this running task.
                request.attr(TIMEOUT_TASK).set(null);
                failRequest(request, Constants.Status.REQUEST_TIMEOUT);
            }
        }

    }

    /**
     * Builds a local response with the given status and delivers it the same way as a real one,
     * through LWP for REMOTE or the Reply otherwise. Exceptions are logged, not rethrown.
     */
    public void failRequest(Request request, Constants.Status status) {
        try {
            String id = request.getId();
            pendingRequests.remove(id);
            inFlightRequests.remove(request);
            IoExecutor.NamedTask timeout = request.attr(TIMEOUT_TASK).get();
            if (timeout != null) {
                ioExecutor.cancel((Runnable) timeout);
            }
            Response response = Response.response(request, status).build();
            request.setEndTime(SystemClock.elapsedRealtime());
            logAccess(request, response, null);
            if (request.booleanAttr(REMOTE)) {
                LWP.onRemoteMessage(response);
            } else {
                if (request.getReply() != null) {
                    request.getReply().on(response);
                }
            }
            if (request.hasAttr(SLAVER)) {
                startSlaverIdle();
            }
        } catch (Exception e) {
            logger.logException("[Request] local response error ", e);
        }
    }

    /**
     * Clears the network failure count, and reloads the network state from DeviceInfo when it is
     * unknown or unavailable. A null networkState leaves netType null, so the availability read is
     * short-circuited.
     */
    @Override
    public void onConnected(Connection connection) {
        connection.connected = true;
        String netType = null;
        String netName = null;
        if (networkState != null) {
            netType = networkState.type.typeName;
            netName = networkState.name;
            networkState.clearFailures();
        }
        logger.info("[Connection] network connected " + connection.describe());
        if (netType == null || !networkState.available) {
            networkState = DeviceInfo.getNetworkState((Context) null);
            netType = networkState.type.typeName;
            netName = networkState.name;
        }
        PerfLogger.logNetInfo(System.currentTimeMillis(), netType, netName, extension.vhost(), Config.VERSION);
        // A master whose session is already authed skips token auth: it sends a non-retried ping
        // and is marked authed at once.
        if (connection.attr(CONNECT_TYPE).get() == ConnectType.MASTER && session.isAuthed()) {
            Request ping = Request.request("/!", MessageID.newMid(), (int)Config.PING_INTERVAL);
            ping.attr(RETRY).set(false);
            ping.setReply(new Reply<Response>() {
                @Override
                public void on(Response msg) {
                    logger.info("[Connection] session reuse ping response " + msg.status().code);
                }
            });
            send(ping);
            onAuthed(connection);
        } else {
            authConnection(connection, null);
        }
    }

    /**
     * A master sets the session and queue as authed, stops keep-alive and notifies listeners. An
     * authed backup becomes master and the old master is closed with die. Any other connection
     * marks the queue for its type. All then mark the URI successful and cancel the connect
     * timeout.
     */
    public void onAuthed(Connection connection) {
        connection.state.setConnected(true);
        connection.authed = true;
        if (connection == masterConnection) {
            session.setAuthed(true);
            masterQueue.markAuthed();
            keepAliveManager.stopKeepAlive();
            logger.warn("[Connection] master connected"+connection.describe());
            notifyConnected();
        } else if (connection == backupConnection) {
            if (masterConnection != null) {
                Connection m = masterConnection;
                masterConnection = connection;
                backupConnection = m;
                logger.debug("[Connection] close old master " + m.describe());
                logger.debug("[Connection] new backup " + backupConnection.describe());
                logger.debug("[Connection] new master " + masterConnection.describe());
                m.close(Connection.die);
            } else {
                masterConnection = connection;
                backupConnection = null;
            }
            logger.warn("[Connection] new master connected" + masterConnection.describe());
        } else {
            if (connection.attr(CONNECT_TYPE).get() == ConnectType.MASTER) {
                masterQueue.markAuthed();
            } else {
                slaverQueue.markAuthed();
                logger.warn("[Connection] slaver connected" + connection.describe());
            }
        }
        scheduleEngine.markSuccess(connection.getUri());
        IoExecutor.NamedTask t = connection.attr(TIMEOUT_TASK).get();
        if (t != null) {
            ioExecutor.cancel((Runnable) t);
        }
    }

    /**
     * Runs only if its request is still pending, or when the request is null. With a healthy
     * authed master, an authed session and no backup, it creates an unconnected backup and pings
     * over the master.
     */
    class BackupConnectTask extends IoExecutor.NamedTask {
        Request request;
        BackupConnectTask(Request request, int delay) {
            super("backup", delay);
            this.request = request;
        }

        @Override
        public void run() {
            if (request != null && !pendingRequests.containsKey(request.getId())) {
                return;
            }
            if (masterConnection != null
                    && masterConnection.authed
                    && backupConnection == null
                    && session.isAuthed()) {
                logger.info("[Connection] backup timer run");
                backupConnection = ioConnector.createConnection(ConnectionManager.this, null, session);
                backupConnection.attr(CONNECT_TYPE).set(ConnectType.MASTER);
                Request ping = Request.request("/!", MessageID.newMid(), (int)Config.PING_INTERVAL);
                ping.attr(RETRY).set(false);
                ping.setReply(new Reply<Response>() {
                    @Override
                    public void on(Response msg) {
                        logger.info("[Connection] backup response " + msg.status().code);
                        // Only a heartbeat timeout on the master makes the backup connect; any
                        // other answer drops it.
                        if (backupConnection != null
                                &&msg.status().code == Constants.Status.REQUEST_TIMEOUT.code) {
                            backupConnection.state.socket.begin();
                            startConnect(backupConnection);
                        } else {
                            backupConnection = null;
                        }
                    }
                });
                send(ping);
                // The original request still gets its normal timeout, on both paths.
                if (request != null) {
                    ioExecutor.execute(new RequestTimeoutTask(request));
                }
            } else {
                if (request != null) {
                    ioExecutor.execute(new RequestTimeoutTask(request));
                }
            }
        }
    }

    @Override
    public void reconnect() {
        ensureConnected();
    }

    /**
     * Runs once after HEARTBEAT_INTERVAL and closes all slavers only if no slaver work is queued.
     */
    class SlaverIdleTask extends IoExecutor.NamedTask {

        protected SlaverIdleTask(String name) {
            super(name, Config.HEARTBEAT_INTERVAL);
        }

        @Override
        public void run() {
            if (!slaverQueue.isEmpty()) {
                logger.info("[Connection] time up but slave waiting not empty");
            } else {
                logger.info("[Connection] slavers idle time up");
                closeSlavers(Connection.idleTimeout);
            }
        }
    }

    /**
     * Repeats every RETRY_INTERVAL while slaver work is queued. It closes slavers that have
     * received nothing for more than 11000 ms and pings the rest.
     */
    class SlaverPingTask extends IoExecutor.NamedTask {

        protected SlaverPingTask(String name) {
            super(name, Config.RETRY_INTERVAL);
        }

        @Override
        public void run() {
            if (slaverQueue.isEmpty()) {
                logger.info("[Connection] slaver waiting empty, timer terminate");
                stateLock.lock();
                try {
                    // Clears the handle only if it still refers to this task, so a newer timer
                    // started by send is kept.
                    if (slaverPingTask == this) {
                        slaverPingTask = null;
                    }
                } finally {
                    stateLock.unlock();
                }
                return;
            } else {
                logger.info("[Connection] slaver ping timer, "+slaverConnections.size()+" slavers");
                for (Connection c : slaverConnections) {
                    long current = SystemClock.elapsedRealtime();
                    if (current - c.lastReceiveTime > 11000L) {
                        closeConnection(c, new Connection.PingTimeoutException());
                    } else {
                        c.ping();
                    }
                }
            }
            ioExecutor.execute(this);
        }
    }

    /**
     * A listener added while the master is connected and authed gets onConnected at once.
     */
    public void addListener(NetworkListener listener) {
        networkListeners.add(listener);
        Connection master = masterConnection;
        if (master != null && master.connected && master.authed) {
            listener.onConnected();
        }
    }

    /**
     * Listener callbacks run on the executor, not on the caller's thread.
     */
    private void notifyConnected() {
        ioExecutor.execute(new NotifyTask(NotifyType.CONNECTED, null));
    }

    private void notifyDisconnected(Throwable cause) {
        ioExecutor.execute(new NotifyTask(NotifyType.DISCONNECTED, cause));
    }

    private void notifyFailed(Throwable cause) {
        ioExecutor.execute(new NotifyTask(NotifyType.FAILED, cause));
    }

    private void notifyUnavailable() {
        ioExecutor.execute(new NotifyTask(NotifyType.UNAVAILABLE, null));
    }

    enum NotifyType {
        CONNECTED, DISCONNECTED, UNAVAILABLE, FAILED
    }

    /**
     * The cause is wrapped in a new Exception for each listener and may be null.
     */
    class NotifyTask extends IoExecutor.NamedTask {

        Throwable cause;
        NotifyType type;

        NotifyTask(NotifyType type, Throwable cause) {
            super("notify");
            this.cause = cause;
            this.type = type;
        }

        @Override
        public void run() {
            for (NetworkListener listener : networkListeners) {
                switch (type) {
                    case CONNECTED:
                        listener.onConnected();
                        break;
                    case DISCONNECTED:
                        listener.onDisconnected(new Exception(cause));
                        break;
                    case UNAVAILABLE:
                        listener.onNetworkUnavailable();
                        break;
                    case FAILED:
                        listener.onConnectFailed(new Exception(cause));
                        break;
                }
            }
        }
    }

    /**
     * maxCount is checked only for SLAVER, in send, openConnection and via the slaver list; the
     * master limit comes from the single masterConnection field.
     */
    public enum ConnectType {

        MASTER(1), SLAVER(2);

        int maxCount;

        ConnectType(int maxCount) {
            this.maxCount = maxCount;
        }
    }
}
