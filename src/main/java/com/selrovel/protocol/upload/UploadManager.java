/*
 * Uploads files as a three-stage request exchange: a "/up/pre" prepare request, one "/up/frag"
 * request per fragment, then a "/up/ci" commit that carries a CRC32 checksum and flags. Prepare
 * steps run on a single background handler thread. Replies arrive through UpCallback, which moves
 * each item to its next stage, retries on codes 408 or 600, and removes finished or failed items
 * from sendingFiles. Normal files share the byte counter sendBufferSize, guarded by
 * sendBufferLock, and stop sending new fragments once it reaches 1 MiB. A new normal file that
 * arrives then, while another is sending, waits in filePending. Streaming items instead watch
 * their file with a FileObserver and send a fragment on each change until commitUploadStream is
 * called.
 */
package com.selrovel.protocol.upload;

import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.log.LogManager2;
import com.selrovel.protocol.log.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public class UploadManager {
    /**
     * Shared instance created when the class loads, which also starts its worker thread.
     */
    private static UploadManager uploadManager = new UploadManager();
    /**
     * Ceiling in bytes (1 MiB) on the fragment payloads of normal files that have been sent but
     * not yet answered; it is checked before each further fragment is sent.
     */
    private final static int LIMIT_SEND_BUFFERSIZE = 1024 * 1024;
    /**
     * Like 600, this status makes UpCallback resend the same request, up to five retries per item.
     */
    private static final int RETRY_RESPONSE_CODE = 408;
    /**
     * Bound to the "uploadWorker" looper; prepare requests are started on this thread.
     */
    private Handler handler;
    /**
     * Both streaming and normal items are kept here while they upload; copy-on-write lets
     * callbacks iterate it while other threads add or remove. Replies for items no longer in the
     * list are ignored.
     */
    private List<UpFileItem> sendingFiles;
    Logger logger = LogManager2.getSdkLogger();

    /**
     * Sum of fragBody lengths for normal-file fragments that were sent and await a reply. send
     * raises it, processResponse lowers it, and a retry raises it again so a resent fragment is
     * counted once more.
     */
    private volatile int sendBufferSize = 0;
    private final ReentrantLock sendBufferLock = new ReentrantLock();
    /**
     * One observer per streaming file path. Removing the entry is how commit and failure stop
     * watching, and a missing entry tells commitUploadStream the stream was already committed.
     */
    private final Map<String, FileObserver> streamMapping = new ConcurrentHashMap<String, FileObserver>();
    /**
     * Normal items deferred because the buffer was full while another normal file was sending;
     * pollNewFileItem starts them one at a time.
     */
    private final BlockingQueue<UpFileItem> filePending = new LinkedBlockingQueue<>();

    public UploadManager() {
        HandlerThread uploadHandler = new HandlerThread("uploadWorker");
        uploadHandler.start();
        handler = new Handler(uploadHandler.getLooper());
        sendingFiles = new CopyOnWriteArrayList<UpFileItem>();
    }

    public static UploadManager getInstance() {
        return uploadManager;
    }

    /**
     * Streaming items always join sendingFiles and are prepared after a one-second delay. Normal
     * items are deferred only when at least one other normal item is sending and the counter is at
     * or above 1 MiB. For example, with one normal file sending and 1,048,576 bytes in flight, a
     * second file goes to filePending. The check and the add run under sendBufferLock so they
     * cannot interleave with pollNewFileItem.
     */
    public void addUpFileItem(final UpFileItem upFileItem) {
        if (upFileItem.isStreamming) {
            sendingFiles.add(upFileItem);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPrepare(upFileItem);
                }
            }, 1000);
            logger.infof("[uploader] %s %s, add to stream upload", upFileItem.getUpId(), upFileItem.getFileName());
        } else {
            sendBufferLock.lock();
            try {
                int normalFileSize = getPendingFileSize();
                if(normalFileSize >= 1 && this.sendBufferSize >= LIMIT_SEND_BUFFERSIZE) {
                    filePending.add(upFileItem);
                    logger.infof("[uploader] %s %s, add to pending queue", upFileItem.getUpId(), upFileItem.getFileName());
                } else {
                    sendingFiles.add(upFileItem);
                    postPreToUp(upFileItem);
                    logger.infof("[uploader] %s %s, add to upload", upFileItem.getUpId(), upFileItem.getFileName());
                }
            } finally {
                sendBufferLock.unlock();
            }
        }
    }

    //this method should be called in sendBufferLock lock
    private int getPendingFileSize() {
        // Counts non-streaming entries by subtracting streaming ones from the total; for example,
        // 3 items with 1 streaming gives 2.
        int normalFileSize = sendingFiles.size();
        for(UpFileItem item : sendingFiles) {
            if(item.isStreamming) {
                normalFileSize--;
            }
        }
        return normalFileSize;
    }

    /**
     * Queues the prepare step on the worker thread without the one-second delay that streaming
     * items get.
     */
    private void postPreToUp(final UpFileItem upFileItem) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                startPrepare(upFileItem);
            }
        });
    }

    /**
     * Runs after a streaming item's prepare succeeds. Each MODIFY event re-reads the file length
     * and tries to send the next fragment, on the observer's own event thread rather than the
     * upload handler.
     */
    private void prepareUploadStream(final UpFileItem upFileItem) {
        FileObserver observer = new FileObserver(upFileItem.getFilePath() /*mask,默认是 FileObserver.ALL_EVENTS */ ){
            public void onEvent(int event, String path) {
                switch (event) {
                    case FileObserver.MODIFY:
                        upFileItem.resetFileLen();
                        startUpload(upFileItem);
                        break;
                    default:
                        break;
                }
            }
        };
        streamMapping.put(upFileItem.getFilePath(), observer);
        observer.startWatching();
    }

    /**
     * Only streaming items have an observer. Removing it from the map also makes a later
     * commitUploadStream log "already committed" instead of sending.
     */
    private void stopStreamObserver(UpFileItem upFileItem) {
        if (!upFileItem.isStreamming) {
            return;
        }
        FileObserver observer = streamMapping.remove(upFileItem.getFilePath());
        if (observer != null) {
            observer.stopWatching();
        }
    }

    /**
     * Runs on the caller's thread. It stops the observer, then sends in a loop until send returns
     * 0. Because isCommitFrag is true, a send that finds no fragment commits the file once every
     * fragment is finished. It returns without sending when the final length is zero or the
     * observer was already removed.
     */
    public void commitUploadStream(final UpFileItem upFileItem) {
        logger.infof("[uploader] %s %s, commitUploadStream", upFileItem.getUpId(), upFileItem.getFileName());
        upFileItem.streamCommitted = true;
        upFileItem.resetFileLen();//reset to actual file length
        FileObserver observer = streamMapping.remove(upFileItem.getFilePath());
        if (observer == null) {
            logger.infof("[uploader] %s %s, already committed", upFileItem.getUpId(), upFileItem.getFileName());
        } else {
            logger.infof("[uploader] %s %s, remove file observer", upFileItem.getUpId(), upFileItem.getFileName());
            observer.stopWatching();
            int len = upFileItem.getFileLen();
            if (len <= 0) {
                logger.infof("[uploader] %s %s, stream upload file length zero", upFileItem.getUpId(), upFileItem.getFileName());
                return;
            } else {
                logger.infof("[uploader] %s %s, stream upload commit, file size %s", upFileItem.getUpId(), upFileItem.getFileName(), len);
            }

            int size = 0;
            do {
                size = send(upFileItem, true);
            } while (size > 0);
        }
    }

    /**
     * Fragment index -1 in the header marks a prepare, and streaming items append "flag=stm". The
     * upload IP is sent only when positive. The reply sets prepareReady, which gates startUpload.
     */
    private void startPrepare(final UpFileItem upFileItem) {
        final long uip = upFileItem.getUip();
        Request request = Request.newRequest("/up/pre");
        String upReqHead = getUpRequestHead(upFileItem, -1);
        request.header(
                Constants.UP_REQUEST, upReqHead
                        + (upFileItem.isStreamming ? (";" + getPrepareFrags(upFileItem)) : ""));
        if (uip > 0) {
            request.header(Constants.UP_IP, Long.toString(uip));
        }
        if (!upFileItem.isStreamming) {
            request.attr(Attributes.PRE_SLAVER).set(true);
        }

        // Has no body, so processResponse sees zero bytes and leaves sendBufferSize untouched.
        UpFileItem.Frag prepared = new UpFileItem.Frag();
        prepared.idx = -1;
        upFileItem.preStartTime = SystemClock.elapsedRealtime();
        ask(request, new UpCallback(request, upFileItem, prepared));
    }

    /**
     * Returns the bytes handed to send, or 0 before prepare has succeeded. Normal items keep
     * sending while the shared counter is under 1 MiB and stop at the first send that returns 0.
     * For example, with 256 KiB fragments and an empty buffer, four fragments go out and the loop
     * ends at exactly 1 MiB. Streaming items send at most one fragment.
     */
    private int startUpload(final UpFileItem upFileItem) {
        if (!upFileItem.prepareReady.get()) {
            return 0;
        }
        if (!upFileItem.isStreamming) {
            int totalSize = 0;
            while (sendBufferSize < LIMIT_SEND_BUFFERSIZE) {
                int curSize = sendFrag(upFileItem);
                totalSize += curSize;
                if (curSize <= 0) {
                    return totalSize;
                }
            }
            return totalSize;
        } else {
            return send(upFileItem, upFileItem.streamCommitted);
        }
    }

    /**
     * Rechecks the limit under the lock because other threads may have raised the counter since
     * the loop test; the lock is reentrant, so send can take it again.
     */
    private int sendFrag(UpFileItem upFileItem) {
        sendBufferLock.lock();
        try {
            if (sendBufferSize > LIMIT_SEND_BUFFERSIZE) {
                return 0;
            }
            return send(upFileItem, true);
        } finally {
            sendBufferLock.unlock();
        }
    }

    /**
     * Returns the length of the fragment sent. When no fragment has a body, a stream that is not
     * yet committed returns 0 and waits for more data; otherwise the item is committed if
     * checkFileUploadFinished allows. An IOException fails the item and drops it from
     * sendingFiles.
     */
    private int send(UpFileItem upFileItem, boolean isCommitFrag) {
        final long uip = upFileItem.getUip();
        try {
            int fragSize = 0;
            UpFileItem.Frag frag = upFileItem.getNextAvailableFrag();
            if (frag != null && frag.fragBody != null) {
                Request request = Request.newRequest("/up/frag");
                String upReqHead = getUpRequestHead(upFileItem, frag.idx);
                request.header(Constants.UP_REQUEST, upReqHead);
                if (uip > 0) {
                    request.header(Constants.UP_IP, Long.toString(uip));
                }
                request.payload(frag.fragBody);
                fragSize = frag.fragBody.length;
                // Only normal files count toward sendBufferSize and are marked SLAVER; stream
                // fragments bypass the limit.
                if (!upFileItem.isStreamming) {
                    sendBufferLock.lock();
                    try {
                        sendBufferSize += fragSize;
                    } finally {
                        sendBufferLock.unlock();
                    }
                    request.attr(Attributes.SLAVER).set(true);
                }
                logger.infof("[uploader] %s %s, upload sendFrag", upFileItem.getUpId(), upFileItem.getFileName());
                ask(request, new UpCallback(request, upFileItem, frag));
            } else if (!isCommitFrag) {
                logger.debugf("[uploader] %s %s, streaming upload just wait for next frag", upFileItem.getUpId(), upFileItem.getFileName());
                fragSize = 0;
            } else {
                if (upFileItem.checkFileUploadFinished()) {
                    commit(upFileItem);
                } else {
                    logger.infof("[uploader] %s %s, no available frag", upFileItem.getUpId(), upFileItem.getFileName());
                }
            }
            return fragSize;
        } catch (IOException ex) {
            logger.logException("[uploader] " + upFileItem.getUpId() + " " + upFileItem.getFileName() + ", startUpload Exception ", ex);
            upFileItem.onFailed(ErrorMsg.FILE_READ_ERROR);
            sendingFiles.remove(upFileItem);
            return 0;
        }
    }

    /**
     * compareAndSet on fileCommitted allows one commit request per task id even when several
     * threads reach the end; processResponse clears the flag when the server assigns a new id. The
     * header looks like "id;-2;type;flag=hd&ori;crc32=123;fext=JPG", with flags and fext present
     * only when available. A negative checksum throws, and send turns that into a failure.
     */
    private void commit(UpFileItem upFileItem) throws IOException {
        if (upFileItem.fileCommitted.compareAndSet(false, true)) {
            logger.infof("[uploader] %s %s, commit", upFileItem.getUpId(), upFileItem.getFileName());
            long uip = upFileItem.getUip();
            Request request = Request.newRequest("/up/ci");
            String upReqHead = getUpRequestHead(upFileItem, -2);
            String crc32 = getCheckSum(upFileItem);
            String flags = getCommitFrags(upFileItem);
            StringBuilder upReq = new StringBuilder(upReqHead
                    + (flags == null ? "" : (";" + flags)) + ";" + crc32);
            String extension = UploadTools.getExtension(upFileItem.getFilePath());
            if (extension != null) {
                upReq.append(";fext=").append(extension);
            }
            request.header(Constants.UP_REQUEST, upReq.toString());
            if (uip > 0) {
                request.header(Constants.UP_IP, Long.toString(uip));
            }
            if (!upFileItem.isStreamming) {
                request.attr(Attributes.SLAVER).set(true);
            }
            UpFileItem.Frag commitFrag = new UpFileItem.Frag();
            commitFrag.idx = -1;
            ask(request, new UpCallback(request, upFileItem, commitFrag));
        } else {
            logger.infof("[uploader] %s %s, already committed", upFileItem.getUpId(), upFileItem.getFileName());
        }
    }

    /**
     * Collects result fields for onSuccess; a mediaId, when present, replaces both "up-uri" and
     * "up-thumb".
     */
    void proccessCommitResp(UpFileItem upFileItem, UpResponse upResponse) {
        Map<String, String> resMapping = new HashMap<String, String>();
        if (upResponse.getUri() != null) {
            resMapping.put("up-uri", upResponse.getUri());
        }
        if (upResponse.getThumb() != null) {
            resMapping.put("up-thumb", upResponse.getThumb());
        }
        if (upResponse.getHd() != null) {
            resMapping.put("up-hd", upResponse.getHd());
        }
        if (upResponse.getMediaId() != null) {
            resMapping.put("up-uri", upResponse.getMediaId());
            resMapping.put("up-thumb", upResponse.getMediaId());
        }
        upFileItem.onSuccess(resMapping);
        sendingFiles.remove(upFileItem);
        logger.infof("[uploader] %s %s, commit finished", upFileItem.getUpId(), upFileItem.getFileName());
    }

    /**
     * Produces "upId;index;mediaTypeValue"; the index is -1 for prepare, -2 for commit, otherwise
     * the fragment index.
     */
    String getUpRequestHead(UpFileItem upFileItem, int upIdx) {
        return upFileItem.getUpId() + ";" + upIdx + ";" + upFileItem.getMediaType().getValue();
    }

    /**
     * Joins the set flags after "flag=" and cuts the trailing "&"; for example, avatar plus
     * private gives "flag=ava&pri". Returns null when none of the five flags in the gate is set.
     */
    String getCommitFrags(UpFileItem upFileItem) {
        StringBuilder flags = null;
        if (upFileItem.isAvatar || upFileItem.isHd || upFileItem.isMediaId || upFileItem.isPrivate || upFileItem.isStreamming) {
            flags = new StringBuilder();
            flags.append("flag=");
            if (upFileItem.isAvatar) {
                flags.append("ava&");
            }
            if (upFileItem.isHd) {
                flags.append("hd&ori&");
            }
            if (upFileItem.isMediaId) {
                flags.append("mi&");
            }
            if (upFileItem.isPrivate) {
                flags.append("pri&");
            }
            if (upFileItem.isStreamming) {
                flags.append("stm&");
            }
            if (upFileItem.isWebpToJpg) {
                flags.append("w2j&");
            }
        }
        return flags == null ? null : flags.toString().substring(0, flags.length() - 1);
    }

    String getPrepareFrags(UpFileItem upFileItem) {
        return upFileItem.isStreamming ? "flag=stm" : null;
    }

    /**
     * A negative CRC value is treated as a file read failure.
     */
    private String getCheckSum(UpFileItem upFileItem) throws IOException {
        long crc = upFileItem.getCrc32CheckSum();
        if (crc < 0) {
            throw new IOException("crc32 read file error");
        }
        return "crc32=" + crc;
    }

    /**
     * Every request gets the same acknowledgment timeout before being handed to LWP.
     */
    private void ask(Request request, UpCallback upCallback) {
        request.setTimeout(Config.ACK_TIMEOUT);
        LWP.ask(request, upCallback);
    }

    /**
     * Bound to one request and fragment, and reused unchanged when that request is resent.
     */
    class UpCallback implements Reply<Response> {
        private final Request request;
        private final UpFileItem upFileItem;
        private final UpFileItem.Frag frag;

        public UpCallback(Request request, UpFileItem upFileItem, UpFileItem.Frag frag) {
            this.request = request;
            this.upFileItem = upFileItem;
            this.frag = frag;
        }

        /**
         * Holding the item's commitLock makes replies for the same item process one at a time.
         */
        @Override
        public void on(Response response) {
            upFileItem.commitLock.lock();
            try {
                processResponse(response);
            } finally {
                upFileItem.commitLock.unlock();
            }
        }

        /**
         * First takes back the fragment's buffer charge, then ignores items that are no longer
         * sending. On 200, a changed task id restarts the item with the server's fragment size and
         * fails it once resetTimes exceeds 3. An unchanged id either completes a commit or marks
         * the fragment done. Afterwards, prepare replies start stream watching, and normal items
         * send more.
         */
        void processResponse(Response response) {
            int code = response.status().code;
            byte[] payload = response.payload();
            int oriFragSize = 0;
            if (frag.fragBody != null) {
                oriFragSize = frag.fragBody.length;
            }
            //upload request
            if (oriFragSize > 0 && !upFileItem.isStreamming) {
                sendBufferLock.lock();
                try {
                    sendBufferSize -= oriFragSize;
                } finally {
                    sendBufferLock.unlock();
                }
                logger.infof("[uploader] %s %s, upload response code %s", upFileItem.getUpId(), upFileItem.getFileName(), code);
            }
            if (!sendingFiles.contains(upFileItem)) {
                logger.infof("[uploader] %s %s, upload file not in sending", upFileItem.getUpId(), upFileItem.getFileName());
                return;
            }
            if (200 == code) {
                UpResponse upResponse = UploadTools.parseResponse(response.header(Constants.UP_RESPONSE), payload);
                String upRespId = upResponse.getTaskId();
                String upReqId = upFileItem.getUpId();
                String tmp = response.header(Constants.UP_IP);
                if (tmp != null) {
                    // The server can direct later requests for this item to a given upload IP.
                    upFileItem.setUip(Long.valueOf(tmp));
                }
                String startLine = request.startLine();
                if ("/up/pre".equals(startLine)) {
                    // Set even when the task id changed, so startUpload proceeds with the reset
                    // item.
                    upFileItem.prepareReady.compareAndSet(false, true);
                }
                if (!upReqId.equals(upRespId)) {
                    upFileItem.setUpId(upRespId);
                    upFileItem.setFragSize(upResponse.getUpFrag());
                    upFileItem.reset();
                    logger.infof("[uploader] %s %s, new task id %s, frag size %s",
                            upReqId, upFileItem.getFileName(), upRespId, upFileItem.getFragSize());
                    if ("/up/ci".equals(startLine)) {
                        // Clearing the flag lets commit be sent again under the new task id.
                        upFileItem.fileCommitted.compareAndSet(true, false);
                    }
                    if (upFileItem.resetTimes > 3) {
                        upFileItem.onFailed(ErrorMsg.UNKNOWN_ERROR);
                        sendingFiles.remove(upFileItem);
                        stopStreamObserver(upFileItem);
                        pollNewFileItem();
                        return;
                    }
                } else {
                    if ("/up/ci".equals(startLine)) {
                        proccessCommitResp(upFileItem, upResponse);
                        pollNewFileItem();
                        return;
                    }
                    upFileItem.markFragFinished(frag.idx);
                    logger.infof("[uploader] %s %s, request %s frag %s, size %s done",
                            upFileItem.getUpId(), upFileItem.getFileName(), startLine, frag.idx, oriFragSize);
                    upFileItem.onUploadProcess(frag.idx, oriFragSize);
                }
                // An uncommitted stream starts watching only after its prepare succeeds; later
                // stream replies just try the next fragment.
                if (upFileItem.isStreamming && !upFileItem.streamCommitted && "/up/pre".equals(startLine)) {//upload stream
                    logger.infof("[uploader] %s %s, request stream %s commit %s", upFileItem.getUpId(), upFileItem.getFileName(), upFileItem.isStreamming, upFileItem.streamCommitted);
                    prepareUploadStream(upFileItem);
                } else if (upFileItem.isStreamming) {
                    startUpload(upFileItem);
                } else {
                    int fileSize = startUpload(upFileItem);
                    // This file sent data but has nothing left to send, so the freed buffer is
                    // offered to other sending files in list order until one actually sends.
                    if (oriFragSize > 0 && fileSize <= 0) {
                        for (UpFileItem upItem : sendingFiles) {
                            if (upItem.getFilePath().equals(upFileItem.getFilePath())) {
                                continue;
                            }
                            if(startUpload(upItem) > 0) {
                                break;
                            }
                        }
                    }
                }
            } else {
                logger.warnf("[uploader] %s %s, commit response code %s, %s", upFileItem.getUpId(),
                        upFileItem.getFileName(), response.status().code, payload != null ? new String(payload) : "");
                if (!sendingFiles.contains(upFileItem)) {
                    logger.warn("[uploader] %s %s already failed");
                } else if (RETRY_RESPONSE_CODE == code || 600 == code) {//timeouts are retried, other errors fail
                    // The retry count belongs to the item, not the request, so five retries in
                    // total end it with UPLOAD_TIMEOUT. Recharging the buffer balances the
                    // decrement made at the top for the fragment being resent.
                    if (upFileItem.retryTimes.get() < 5) {
                        upFileItem.retryTimes.incrementAndGet();
                        if (oriFragSize > 0 && !upFileItem.isStreamming) {
                            sendBufferLock.lock();
                            try {
                                sendBufferSize += oriFragSize;
                            } finally {
                                sendBufferLock.unlock();
                            }
                        }
                        ask(request, this);
                        logger.infof("[uploader] %s %s %s, retry %s times", upFileItem.getUpId(),
                                upFileItem.getFileName(), response.status().code, upFileItem.retryTimes.get());
                    } else {
                        sendingFiles.remove(upFileItem);
                        stopStreamObserver(upFileItem);
                        upFileItem.onFailed(ErrorMsg.UPLOAD_TIMEOUT);
                        logger.infof("[uploader] %s %s %s, retry greater than 5 times, just failed", upFileItem.getUpId(),
                                upFileItem.getFileName(), response.status().code);
                        pollNewFileItem();
                    }
                } else {
                    sendingFiles.remove(upFileItem);
                    stopStreamObserver(upFileItem);
                    logger.infof("[uploader] %s %s %s, just failed", upFileItem.getUpId(), upFileItem.getFileName(), response.status().code);
                    upFileItem.onFailed(ErrorMsg.UPLOAD_SERVER_ERROR);
                    pollNewFileItem();
                }
            }
        }

        /**
         * Starts one pending file, and only when no normal file is still sending. It runs under
         * sendBufferLock, like addUpFileItem, so the count and the start stay consistent.
         */
        void pollNewFileItem() {
            sendBufferLock.lock();
            try {
                if(getPendingFileSize() < 1) {
                    UpFileItem newItem = filePending.poll();
                    if(newItem != null) {
                        sendingFiles.add(newItem);
                        postPreToUp(newItem);
                        logger.warnf("[upload] %s %s, upload again", newItem.getUpId(), newItem.getFileName());
                    }
                }
            } finally {
                sendBufferLock.unlock();
            }
        }
    }
}
