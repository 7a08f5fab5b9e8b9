/*
 * Manages one client connection to a server over plain TCP, TLS or an LWS secured session, leaving
 * socket setup, raw writes and closing to subclasses through doConnect, doWrite, doClose and
 * getSocket. Callers first call connect, which picks the protocol from the URI scheme and, for
 * LWS, builds the session and may resume a stored one. handshake then configures the socket and,
 * for LWS, sends the handshake packet and defers onConnected until the server answers. Outgoing
 * traffic uses a one-message slot: send fills it and flush encodes, frames and writes it under a
 * write lock. Incoming bytes enter receive, are unwrapped from LWS frames when needed, decoded by
 * the codec and passed to the listener, which also hears about connects, failures and disconnects.
 */
package com.selrovel.protocol.connection;

import android.annotation.TargetApi;
import android.os.SystemClock;

import com.alibaba.wukong.auth.LwsCallback;
import com.alibaba.wukong.auth.LwsClient;
import com.alibaba.wukong.auth.LwsControlPacket;
import com.alibaba.wukong.auth.LwsDataPacket;
import com.alibaba.wukong.auth.LwsException;
import com.alibaba.wukong.auth.LwsHandshakePacket;
import com.alibaba.wukong.auth.LwsPackets;
import com.alibaba.wukong.auth.LwsSessionData;
import com.selrovel.protocol.Config;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.attribute.DefaultAttributeMap;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Message2;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.log.LogManager2;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.util.PublicKeys;
import com.selrovel.protocol.util.StringUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(8)
public abstract class Connection extends DefaultAttributeMap {
    /**
     * Exception singletons that are thrown or passed to the listener; because each is one shared
     * instance, a caught one can be compared by identity, and close tests for ResetCloseException
     * by type to decide whether the pending message is dropped.
     */
    public static final NotYetConnectedException notYetConnected = new NotYetConnectedException();
    public static final ResetCloseException resetClose = new ResetCloseException();
    public static final DestroyCloseException destroyClose = new DestroyCloseException();
    public static final NetworkChangeCloseException networkChangeClose = new NetworkChangeCloseException();
    public static final RetryLaterException laterRetry = new RetryLaterException();
    public static final ConnectionException handshakeFailed = new ConnectionException();
    public static final DieException die = new DieException();
    public static final ConnectFailedException connectFailed = new ConnectFailedException();
    public static final IdleTimeoutException idleTimeout = new IdleTimeoutException();

    // shared exception instances carry no stack trace
    static {
        StackTraceElement[] EMPTY = new StackTraceElement[0];
        notYetConnected.setStackTrace(EMPTY);
        resetClose.setStackTrace(EMPTY);
        networkChangeClose.setStackTrace(EMPTY);
        laterRetry.setStackTrace(EMPTY);
        handshakeFailed.setStackTrace(EMPTY);
        die.setStackTrace(EMPTY);
        destroyClose.setStackTrace(EMPTY);
        idleTimeout.setStackTrace(EMPTY);
    }

    /**
     * closed makes close run its body only once; connected gates send and decides whether close
     * reports onDisconnected or onConnectFailed.
     */
    public volatile boolean connected = false;
    public volatile boolean closed = false;
    public volatile boolean authed = false;
    public ConnectionListener2 listener;
    public PerfStats state;
    IoType ioType;
    /**
     * lastSendTime is stamped only by LWS data frames and control packets; lastReceiveTime is
     * stamped on every receive and lets ping skip when data arrived within the last 5 seconds.
     */
    public long lastSendTime = 0;
    public long lastReceiveTime = 0;
    /**
     * Set during handshake: true when the LWS handshake packet carries a session ticket, that is,
     * when a stored session was offered for resumption.
     */
    public volatile boolean reused = false;
    ProtocolType protocolType;

    Logger logger = LogManager2.getSdkLogger();
    URI uri;
    InetSocketAddress address;
    MessageCodec codec;
    IoPoll ioPoll;
    private LwsClient lwsSession;

    private ReentrantLock writeLock = new ReentrantLock();
    /**
     * One-slot outbox: send fills it, flush, the heartbeat path or sendLwsControl empties it, and
     * a second send while it is full fails with laterRetry.
     */
    Message2 pendingMessage = null;
    /**
     * Maps the id of each request written by flush or by sendLwsControl to the shared empty array.
     */
    final Map<String, byte[]> payloadCache = new ConcurrentHashMap<String, byte[]>();
    final Object monitor = new Object();


    /**
     * False while cache headers still need to go out; the first request flushed after that flips
     * it to true and carries them, and refreshCacheHeader flips it back to false.
     */
    AtomicBoolean cacheRefreshing = new AtomicBoolean(false);
    final byte[] emptyBytes = new byte[0];
    /**
     * Accumulates raw TCP or TLS bytes across receive calls; after each decode compact keeps the
     * bytes the codec left unread, so a message split over two reads can still be decoded.
     */
    final ByteBuffer readBuffer = ByteBuffer.allocate(8192);
    /**
     * Scratch list reused by every LWS receive for the decrypted payloads of that one read.
     */
    List<byte[]> pendingPayloads = new ArrayList<byte[]>();

    private String connId = generateConnId();

    Map<String, String> cacheHeaders;

    private SessionContext sessionContext;

    /**
     * Maps a server control type byte to the start line of the request that receive synthesizes
     * for it.
     */
    private Map<Integer, String> noAckPushMapping;

    /**
     * Maps a request start line to the control type byte used to send that request as an LWS
     * control packet, without waiting for a server reply.
     */
    private Map<String, Integer> noAckRpcMapping;

    protected Connection(IoType ioType,
                         ConnectionListener2 listener,
                         IoPoll<? extends Connection> ioPoll,
                         Map<String, String> headers,
                         SessionContext userSession,
                         Map<Integer, String> noAckPushMapping,
                         Map<String, Integer> noAckRpcMapping) {
        this.ioType = ioType;
        this.listener = listener;
        this.codec = new MessageCodec(150, 1000, 1);
        this.state = new PerfStats();
        this.ioPoll = ioPoll;
        this.cacheHeaders = headers;
        this.sessionContext = userSession;
        // Starts the overall timer; the socket timer runs from connect to handshake, and the wtls
        // timer from sending the LWS handshake to its completion.
        this.state.total.begin();
        this.noAckPushMapping = noAckPushMapping;
        this.noAckRpcMapping = noAckRpcMapping;
    }

    /**
     * Any failure, including a bad URI or a failing key lookup, releases the socket, marks the
     * connection closed and reports onConnectFailed instead of throwing.
     */
    public void connect(URI uri, String ua) {
        try {
            this.uri = uri;
            this.address = new InetSocketAddress(uri.getHost(), uri.getPort());
            this.protocolType = ProtocolType.fromSchema(uri.getScheme());
            if (protocolType == ProtocolType.LWS) {
                // The SNI comes from the query and selects both the server public key and whether
                // a stored session may be resumed.
                String sni = parseSni(uri.getQuery());
                String lwsUa = ua + "/a" + Config.VERSION;
                this.lwsSession = new LwsClient(sni, PublicKeys.get(sni), lwsUa, null);
                logger.info("[Wtls] " + connId + " lws handshake ua " + lwsUa);
                String userId = sessionContext != null ? sessionContext.getSni() : null;
                // A stored session is resumed only when no SNI has been recorded yet or the
                // recorded one matches; with a different SNI a fresh handshake is made, and with
                // no sessionContext nothing is resumed.
                if (userId == null ||
                        userId.equals(sni)) {
                    if (sessionContext != null) {
                        lwsSession.resumeSession(sessionContext.getSessionData());
                        sessionContext.setSni(sni);
                    }
                }
            }

            // Ended in handshake once the socket is configured.
            this.state.socket.begin();
            doConnect();
        } catch (Throwable e) {
            releaseSocket();
            this.closed = true;
            logger.logException("[Connection] " + connId + " connect error", e);
            this.listener.onConnectFailed(this, e);
        }
    }

    public void send(Message2 message) throws IOException {
        if (!connected) throw notYetConnected;
        synchronized (monitor) {
            // Checked and set under monitor so that two callers cannot both claim the empty slot.
            if (pendingMessage != null) throw laterRetry;
            pendingMessage = message;
        }
    }

    public Message2 getPendingMessage() {
        return pendingMessage;
    }

    public Map<String, byte[]> getPayloadCache() {
        return payloadCache;
    }

    /**
     * Unregisters from the poller before closing so no more I/O is dispatched to it; a failing
     * doClose is only logged, so the listener is always told. A reset clears the pending message,
     * and any other cause leaves it in pendingMessage.
     */
    public void close(Exception exception) {
        if (!closed) {
            ioPoll.unregister(this);
            closed = true;
            try {
                logger.logException("[Connection] " + connId + " close connection", exception);
                doClose();
            } catch (Throwable e) {
                logger.logException("[Connection] " + connId + " close error" + e.getMessage(), e);
            }
            if (connected) {
                if (exception instanceof ResetCloseException) {
                    this.pendingMessage = null;
                }
                listener.onDisconnected(this, exception);
            } else {
                listener.onConnectFailed(this, exception);
            }
        }
    }

    /**
     * Same teardown as close without setting closed or notifying the listener; every caller does
     * both itself right after.
     */
    private void releaseSocket() {
        ioPoll.unregister(this);
        try {
            doClose();
        } catch (Throwable e) {
            logger.logException("[Connection] " + connId + " close error" + e.getMessage(), e);
        }
    }

    /**
     * SO_TIMEOUT of Config.IDLE_TIMEOUT milliseconds for blocking reads, a 4 second linger on
     * close, Nagle disabled so small frames leave at once, and 64 KiB kernel buffers each way.
     */
    private void configureSocket(Socket socket) throws IOException {
        socket.setSoTimeout(Config.IDLE_TIMEOUT);
        socket.setSoLinger(true, 4);
        socket.setReuseAddress(false);

        socket.setKeepAlive(false);
        socket.setTcpNoDelay(true);
        socket.setReceiveBufferSize(65536);
        socket.setSendBufferSize(65536);
    }

    /**
     * For TCP and TLS the listener hears onConnected right here; for LWS it is only told from the
     * handshake callbacks in receive, once the server has answered.
     */
    protected void handshake() throws IOException {
        Socket socket = getSocket();
        configureSocket(socket);
        state.socket.end();
        if (protocolType == ProtocolType.LWS) {
            try {
                LwsHandshakePacket reqMsg = lwsSession.createHandshake();
                // A session ticket in the request means a stored session is being resumed; this
                // flag and the stats record it.
                reused = (reqMsg.getSessionTicket() != null);
                state.setReuse(reused);
                state.wtls.begin();
                logger.warn("[Handshake] " + connId + " with reuse " + reused);
                writeSynchronized(LwsPackets.toBuffer(reqMsg));
            } catch (Exception e) {
                logger.logException("[Wtls] " + connId + " handshake error", e);
                // Any LWS failure is reported as the shared handshakeFailed instance, so its cause
                // appears only in the log.
                throw handshakeFailed;
            }
        } else listener.onConnected(this);
    }

    /**
     * Returns the value after the first "sni=" pair: "a=1&sni=edge" gives "edge", while null, an
     * empty query or one with no sni pair gives "default".
     */
    private String parseSni(String query) {
        if (query != null && query.length() > 0) {
            String[] pair = query.split("&");
            for (String p : pair) {
                if (p.startsWith("sni=")) {
                    return p.substring(4);
                }
            }
        }
        return "default";
    }

    /**
     * TCP and TLS write the encoded buffer as is; LWS splits it into data frames with
     * lwsSession.pack and writes each one under the lock, stamping lastSendTime and reporting
     * progress per frame.
     */
    private void writeWithProgress(ByteBuffer data, Request.Processor processor) throws IOException {
        if (protocolType != ProtocolType.LWS) {
            writeSynchronized(data);
        } else {
            int total = data.remaining();
            int sent = 0;
            List<LwsDataPacket> frames = new ArrayList<LwsDataPacket>();
            lwsSession.pack(data.array(), frames);
            for (LwsDataPacket pack : frames) {
                writeSynchronized(LwsPackets.toBuffer(pack));
                lastSendTime = SystemClock.elapsedRealtime();
                notifyProgress(processor, sent, total);
            }
        }
    }

    /**
     * The lock keeps frames from flush, pings, pongs and control packets from interleaving on the
     * socket when they are written from different threads.
     */
    private void writeSynchronized(ByteBuffer data) throws IOException {
        try {
            writeLock.lock();
            doWrite(data);
        } finally {
            writeLock.unlock();
        }
    }

    void notifyProgress(Request.Processor progress, int sent, int total) {
        if (progress != null) {
            progress.on(sent, total);
        }
    }

    protected abstract void doConnect() throws IOException;

    protected abstract void doWrite(ByteBuffer data) throws IOException;

    protected abstract void doClose() throws IOException;

    protected abstract Socket getSocket();

    /**
     * Returns true only if cache headers had gone out since the last refresh, and resets the flag
     * so the next flushed request carries them again; a second call in a row returns false.
     */
    public boolean refreshCacheHeader() {
        logger.info("[CACHE-HEADER] " + connId + " refresh");
        return cacheRefreshing.compareAndSet(true, false);
    }

    /**
     * Sends the pending message, if any, trying in order the LWS heartbeat, the no-ack control
     * path and finally normal encoding; the slot is cleared only after a successful write, so if
     * encoding or writing throws the message stays pending.
     */
    public void flush() throws IOException {
        Message2 localBuffer = pendingMessage;
        if (localBuffer != null) {

            if (!sendLwsHeartbeat()) {

                // Only LWS requests whose start line is in noAckRpcMapping take the control path;
                // sendLwsControl clears the slot and answers the request locally, so flush returns
                // without encoding.
                if (this.noAckRpcMapping != null && protocolType == ProtocolType.LWS &&
                        localBuffer instanceof Request) {
                    final Request req = (Request) localBuffer;
                    final String startLine = req.startLine();

                    if (this.noAckRpcMapping.containsKey(startLine)) {
                        final int type = this.noAckRpcMapping.get(startLine);

                        sendLwsControl(req, type);

                        return;
                    }
                }

                // MUST before encode!!!
                if (localBuffer instanceof Request && cacheRefreshing.compareAndSet(false, true)
                        && cacheHeaders != null && !cacheHeaders.isEmpty()) {

                    // Only keys the request lacks are filled in, so headers the request already
                    // has keep their values.
                    for (Map.Entry<String, String> entry : cacheHeaders.entrySet()) {
                        String key = entry.getKey();
                        if (!localBuffer.contains(key)) {
                            localBuffer.set(key, entry.getValue());
                        }
                    }
                    // Lists every cache key, space separated in map iteration order, e.g. keys a
                    // and b give "a b".
                    localBuffer.set("cache-header", StringUtils.join(cacheHeaders.keySet().iterator(), ' '));

                    logger.info("[CACHE-HEADER] " + connId + " request " + localBuffer.startLine());
                }

                ByteBuffer buffer = codec.encode(localBuffer);
                writeWithProgress(buffer, null);

                logMessage(localBuffer);

                if (localBuffer instanceof Request) {
                    // Requests are recorded after a successful write; responses are not.
                    payloadCache.put(localBuffer.getId(), emptyBytes);
                }
                pendingMessage = null;
            }
        }
    }

    /**
     * Returns true only when it has replaced the pending message with an LWS ping, which needs a
     * message marked HEART_BEAT, an LWS connection and a session version above 0; otherwise flush
     * goes on and a heartbeat message is encoded like any other.
     */
    private boolean sendLwsHeartbeat() throws IOException {
        Message2 localBuffer = pendingMessage;
        boolean needReturn = false;
        if (localBuffer != null && localBuffer.booleanAttr(Attributes.HEART_BEAT)
                && protocolType == ProtocolType.LWS
                && lwsSession.version > 0) {

            logger.info("[Wtls] lws heartbeat ping");
            writeSynchronized(LwsPackets.toBuffer(lwsSession.createPing()));

            pendingMessage = null;

            needReturn = true;
        }
        return needReturn;
    }

    /**
     * Sends the request body as an LWS control packet whose first byte is the type, then answers
     * the request locally with an OK response carrying its MessageID, since the server sends no
     * reply to it.
     */
    private boolean sendLwsControl(final Request req,
                                   final int type) throws IOException {


        try {
            final Message2 localBuffer = pendingMessage;
            if (localBuffer == null) {
                logger.warn("[Wtls] " + connId + " lwsControl local buffer error");
                return false;
            }

            logger.info("[Wtls] " + connId + " lwsControl");

            final byte[] body = req.payload();

            final LwsControlPacket pack = new LwsControlPacket(lwsSession.nextSequence(),
                    lwsSession.version);

            // One type byte plus the body: type 3 with a 10-byte payload gives an 11-byte buffer
            // starting with 0x03; only the low 8 bits of type are kept.
            ByteBuffer msg = ByteBuffer.allocate(1 + body.length);
            msg.put((byte) (type & 0xff));
            msg.put(body);
            msg.flip();
            pack.setBody(msg.array());

            writeSynchronized(LwsPackets.toBuffer(pack));

            logMessage(localBuffer);

            payloadCache.put(localBuffer.getId(), emptyBytes);

            lastSendTime = SystemClock.elapsedRealtime();

            pendingMessage = null;

            Response response =
                    Response.response(req, Constants.Status.OK).build();
            response.setMessageID(req.getMessageID());
            logMessage(response);
            listener.onMessage(this,
                    response);

            return true;
        } catch (Throwable e) {
            logger.logException("[wtls] " + connId + " lws control extra error", e);
            // I/O errors reach flush's caller, while any other error is logged and yields false.
            if (e instanceof IOException) throw (IOException) e;
            return false;
        }
    }

    /**
     * Writes a debug block with describe(), the start line (prefixed "LWP " for requests) and one
     * "key:value" line per header value.
     */
    private void logMessage(Message2 localBuffer) {
        StringBuilder message = new StringBuilder(describe());
        message.append("\n");
        if (localBuffer instanceof Request) {
            message.append("LWP ").append(((Request) localBuffer).startLine());
        } else {
            message.append(localBuffer.startLine());
        }
        message.append("\n");
        Map<String, List<String>> headers = localBuffer.getHeaders();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            for (String value : entry.getValue()) {
                message.append(entry.getKey()).append(":").append(value).append("\n");
            }
        }
        message.append("\n");
        logger.debug(message.toString());
    }

    /**
     * Feeds one read of raw bytes through LWS unpacking or the plain codec and passes every
     * decoded message to the listener in order.
     */
    protected void receive(ByteBuffer data) throws IOException {
        lastReceiveTime = SystemClock.elapsedRealtime();
        if (protocolType == ProtocolType.LWS) {
            // Cleared first so payloads from the previous read are not decoded again.
            pendingPayloads.clear();
            lwsSession.unpack(data, pendingPayloads, new LwsCallback() {
                @Override
                public void refreshSession() {
                    logger.info("[Wtls] " + connId + " lws handshake session refresh");
                    if (sessionContext != null) {
                        sessionContext.setSessionData((LwsSessionData) null);
                        sessionContext.setAuthed(false);
                    }
                    try {
                        handshake();
                    } catch (IOException e) {
                        releaseSocket();
                        closed = true;
                        logger.logException("[Wtls] " + connId + " connect error", e);
                        listener.onConnectFailed(Connection.this, e);
                    }
                }

                @Override
                public void onHandshakeDone() {
                    state.wtls.end();
                    LwsSessionData userSession = lwsSession.getSessionData();
                    String accessSign = PublicKeys.encodeId(userSession.getId());
                    logger.info("[Wtls] " + connId + " lws handshake done");
                    if (sessionContext != null) {
                        Config.ACCESS_KEY = accessSign;
                        sessionContext.setSessionData(userSession);
                    }
                    listener.onConnected(Connection.this);
                }

                @Override
                public void reAuth() {
                    state.wtls.end();
                    LwsSessionData userSession = lwsSession.getSessionData();
                    String accessSign = PublicKeys.encodeId(userSession.getId());
                    logger.info("[Wtls] " + connId + " lws handshake done, need reAuth");
                    if (sessionContext != null) {
                        Config.ACCESS_KEY = accessSign;
                        sessionContext.setSessionData(userSession);
                        sessionContext.setAuthed(false);
                    }
                    listener.onConnected(Connection.this);
                }

                @Override
                public void onPing() {
                    logger.info("[Wtls] " + connId + " receive server ping & reply pong");
                    try {
                        writeSynchronized(LwsPackets.toBuffer(lwsSession.createPong()));
                    } catch (IOException e) {
                        logger.logException("[Wtls] " + connId + " reply pong error", e);
                    }
                }

                @Override
                public void onPong() {
                    logger.info("[Wtls] " + connId + " server pong");
                    listener.onMessage(Connection.this, createPongResponse());
                }

                @Override
                public void onControl(final byte[] body) {
                    logger.info("[Wtls] " + connId + " server control");

                    if (body == null ||
                            body.length <= 1)
                        return;

                    final int type = body[0] & 0xff;

                    if (noAckPushMapping != null &&
                            noAckPushMapping.containsKey(type)) {

                        final String startLine = noAckPushMapping.get(type);

                        Request request =
                                Request.request(startLine, MessageID.newMid());
                        request.set("dt", "p");

                        byte[] extra = new byte[body.length - 1];
                        System.arraycopy(body, 1, extra, 0, extra.length);

                        request.payload(extra);

                        request.attr(Attributes.NO_ACK).set(true);
                        request.attr(Attributes.SIZE_OF_HEADER).set(0);
                        // SIZE_OF_BODY counts the whole control body including the type byte, 3 in
                        // the example above.
                        request.attr(Attributes.SIZE_OF_BODY).set(body.length);

                        logMessage(request);

                        listener.onMessage(Connection.this,
                                request);
                    }
                }

                @Override
                public void onFailed(String reason) {
                    logger.logError("[Wtls] " + connId + " onFailed " + reason);
                    if (sessionContext != null) {
                        sessionContext.setSessionData((LwsSessionData) null);
                        sessionContext.setAuthed(false);
                    }
                    releaseSocket();
                    closed = true;
                    LwsException e = new LwsException(reason);
                    listener.onConnectFailed(Connection.this, e);
                }
            });
            // Payloads are decoded only after unpack returns, so any callbacks fired during this
            // read reach the listener before its data messages.
            for (byte[] b : pendingPayloads) {
                List<Message2> objs = codec.decode(ByteBuffer.wrap(b));
                for (Message2 message : objs) {
                    logMessage(message);
                    listener.onMessage(this, message);
                }
            }
        } else {
            // Appends the new bytes after any leftover ones, then flips the buffer so the codec
            // reads from the start.
            readBuffer.put(data);
            readBuffer.flip();
            List<Message2> objs = codec.decode(readBuffer);
            for (Message2 message : objs) {
                logMessage(message);
                listener.onMessage(this, message);
            }
            // Moves the bytes the codec did not consume to the front and restores write mode for
            // the next call.
            readBuffer.compact();
        }
    }

    /**
     * Sends an LWS ping only if nothing has been received for at least 5000 ms; on TCP and TLS it
     * does nothing, and a failed write is only logged.
     */
    public void ping() {
        if (protocolType != ProtocolType.LWS || SystemClock.elapsedRealtime() - lastReceiveTime < 5000) {
            logger.info("[Connection] ping checked, last received less than 5s");
        } else {
            try {
                logger.info("[Connection] need to ping " + describe());
                writeSynchronized(LwsPackets.toBuffer(lwsSession.createPing()));
            } catch (IOException e) {
                logger.logException("[Connection] ping exception", e);
            }
        }
    }

    /**
     * Pong responses all carry MessageID("0", 0).
     */
    private Message2 createPongResponse() {
        return new Response(
                Constants.Status.OK.code,
                new MessageID("0", 0));
    }

    public String describe() {
        StringBuilder name = new StringBuilder("[");
        if (connId != null) {
            name.append(connId).append(" ");
        }
        Socket socket = getSocket();
        if (socket != null) {
            name.append(socket.getLocalSocketAddress()).append(" >>> ");
            name.append(socket.getRemoteSocketAddress());
        } else {
            name.append("NotYetConnected");
        }
        name.append("]");
        return name.toString();
    }

    public URI getUri() {
        return uri;
    }

    public String getConnId() {
        return connId;
    }

    /**
     * Hashes 16 random bytes into a name-based UUID and keeps its upper 64 bits as hex, so ids are
     * up to 16 hex digits with no leading zeros.
     */
    private String generateConnId() {
        Random r = new Random();
        byte[] seed = new byte[16];
        r.nextBytes(seed);
        return Long.toHexString(UUID.nameUUIDFromBytes(seed).getMostSignificantBits());
    }

    public enum IoType {NIO, BIO, EXTERNAL}

    public static class ConnectionException extends IOException {
        public ConnectionException() {
        }

        public ConnectionException(String message) {
            super(message);
        }
    }

    public static class IdleTimeoutException extends IOException {
        public IdleTimeoutException() {
            super("IdleTimeOutException");
        }
    }

    public static class PingTimeoutException extends IOException {
        public PingTimeoutException() {
            super("PingTimeOutException");
        }
    }

    public static class ConnectFailedException extends IOException {
        public ConnectFailedException() {
            super("ConnectException");
        }
    }

    public static class DieException extends IOException {
        public DieException() {
            super("DieException");
        }
    }

    public static class RetryLaterException extends IOException {
        public RetryLaterException() {
            super("LaterException");
        }
    }

    public static class NetworkChangeCloseException extends IOException {
        public NetworkChangeCloseException() {
            super("NetworkChangeCloseException");
        }
    }

    public static class DestroyCloseException extends IOException {
        public DestroyCloseException() {
            super("DestroyCloseException");
        }
    }

    public static class ResetCloseException extends IOException {
        public ResetCloseException() {
            super("ResetCloseException");
        }
    }

    public static class NotYetConnectedException extends IOException {
        public NotYetConnectedException() {
            super("NotYetConnectedException");
        }
    }

    /**
     * onConnected comes from handshake for TCP and TLS and from the LWS handshake callbacks
     * otherwise; onConnectFailed is used by close whenever the connection never became connected.
     */
    public interface ConnectionListener2 {
        void onConnected(Connection connection);

        void onDisconnected(Connection connection, Throwable throwable);

        void onConnectFailed(Connection connection, Throwable throwable);

        void onMessage(Connection connection, Message2 message);
    }

    public interface ConnectionCallback {
        Message2 poll(Connection connection, long timeout);

        void putBack(Connection connection, Message2 message);

        void onMessageSent(Message2 message, Connection connection);

        void signalQueues();
    }

    public enum ProtocolType {
        TCP,
        TLS,
        LWS;

        public static ProtocolType fromSchema(String schema) {
            // "lws" gives LWS, "tls" gives TLS, and any other scheme, including null, gives TCP.
            return "lws".equals(schema) ? LWS : "tls".equals(schema) ? TLS : TCP;
        }
    }
}
