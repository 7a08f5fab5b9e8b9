/*
 * Uploads a local file to a server in pieces over LWP requests, in three phases: a begin request
 * that returns a task id, fragment size and index, a chain of fragment requests, and a commit that
 * carries the last piece plus a CRC32 of the whole file. uploadFile checks its input, copies any
 * resume state from an UploaderExtra, registers the path and calls prepare. Each fragment reply
 * takes the next index from the server and then sends another fragment or commits. For a streaming
 * file that is still growing, fragments are sent on FileObserver MODIFY events, and only
 * commitStreaming lets the chain run through to a commit. interrupt sends a rollback and returns
 * the task id, which can be used to resume the upload later.
 */
package com.selrovel.protocol.upload;

import com.selrovel.protocol.media.MediaType;
import android.os.FileObserver;
import android.os.SystemClock;
import android.text.TextUtils;

import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.log.LogManager2;
import com.selrovel.protocol.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

public class UploaderV1 {
    static Logger logger = LogManager2.getSdkLogger();
    static String UP_REQUEST = "up-req";
    static String UP_RESPONSE = "up-resp";
    static String UP_IP = "uip";
    public static final String URI = "up-uri";
    public static final String THUMB = "up-thumb";
    public static final String HD = "up-hd";
    public static final String MEDIA_ID = "up-media";
    /**
     * Task id used until the begin reply supplies a real one; comparing against it shows whether
     * prepare has finished and whether a rollback request is needed.
     */
    private static final String UPLOAD_START_ID = "-1";
    
    /**
     * Request paths for the four phases: begin, fragment, commit and rollback.
     */
    private static final String UPLOAD_BEGIN = "/up/pre";
    private static final String UPLOAD_EXECUTE = "/up/frag";
    private static final String UPLOAD_COMMIT = "/up/ci";
    private static final String UPLOAD_ROLLBACK = "/up/abt";
    /**
     * Paths of uploads still waiting for a final result; the wrapper from setOnFileCallback
     * removes the entry on the first success or failure, so each registration reaches the caller's
     * listener at most once and any later outcome is only logged.
     */
    private final static Map<String, Boolean> uploaders = new ConcurrentHashMap<String, Boolean>();
    private static final String UPLOAD_ID = "upId";

    /**
     * Read back when success is logged, to report elapsed milliseconds.
     */
    final long startTime = SystemClock.elapsedRealtime();
    private String uploadUrl = null;
    private File file = null;
    private final String fileName;
    private int fileLength = 0;
    private String mimeType = null;
    private MediaType mediaType = null;
    private volatile boolean isPrivate;
    private volatile boolean isAvatar;
    private volatile boolean isHd;
    /**
     * Marks a file that is still being written; such uploads keep one fragment request in flight
     * and withhold a partial last fragment until commitStreaming.
     */
    private volatile boolean isStreamming = false;
    /**
     * Whether a fragment reply may chain into the next fragment or the commit; true from the start
     * for ordinary files, false for streams until commitStreaming sets it.
     */
    private volatile AtomicBoolean canRecursive = new AtomicBoolean(false);
    private volatile boolean isMediaId = false;
    private volatile String upId = UPLOAD_START_ID;
    private volatile boolean preparing = false;
    /**
     * Fragment size in bytes; this default holds only until setUpFrag applies the begin reply or
     * uploadFile restores a previous size.
     */
    private volatile int upFrag = 100000;
    /**
     * Index of the fragment to send next, -1 until the server or resume state sets it; its byte
     * offset is upIdx * upFrag.
     */
    private volatile int upIdx = -1;
    /**
     * Set by interrupt; later fragment and commit calls then fail with CLIENT_INTERRUPT instead of
     * sending.
     */
    private volatile boolean interrupted = false;
    private boolean wifiOnly = false;
    FileObserver observer = null;
    /**
     * Gate for streaming uploads, taken in uploadFragRecursiveIfNeed and released on every path
     * that ends that request, so at most one fragment is in flight.
     */
    AtomicBoolean askingOrNot = new AtomicBoolean(false);
    /**
     * Value from the uip reply header, sent back by setHead when positive and saved by getExtra
     * for resume.
     */
    private volatile long uip;
    /**
     * Result links filled by a successful commit, plus the task id under "upId" when interrupt
     * reports.
     */
    private final Map<String, String> resMapping = new HashMap<String, String>();
    private OnFileUploadListener uploadCallback = null;

    /**
     * The media type is derived only from the extension, through the name "a." plus that
     * extension; an unsupported extension throws IllegalArgumentException, which uploadFile
     * reports as UNKNOWN_ERROR.
     */
    public UploaderV1(String uploadUrl, File file, String mimeType, boolean isStreamming) {
        this.uploadUrl = uploadUrl;
        this.file = file;
        String fext = UploadTools.getExtension(this.file.getName());
        this.fileName = "a."+fext;
        this.mediaType = UploadTools.getMediaType(this.fileName);
        if (this.mediaType == null) {
            throw new IllegalArgumentException("Unsupported file: " + this.fileName);
        }
        this.mimeType = mimeType;
        this.isStreamming = isStreamming;
        this.canRecursive.set(!this.isStreamming);
    }
    
    /**
     * Sends the begin request with header "upId;upIdx;mediaType" plus any flags, so a fresh upload
     * sends "-1;-1;" and its type, and a resumed one sends its stored id and index.
     * setOnFileCallback must have run first, because failures here go to uploadCallback.
     */
    public void prepare(final long timeout) {
        preparing = true;
        Request request = Request.newRequest(UPLOAD_BEGIN);
        String upReqHead = getUpRequestHead();
        String flags = getFlags(false);
        request.header(UP_REQUEST, upReqHead + (flags==null? "" : (";" + flags)));
        setHead(request);
        if (wifiOnly) {
            request.attr(Attributes.WIFI_ONLY).set(true);
        }
        try {
            // Captured for the success log; fragment code reads the length again because a stream
            // keeps growing.
            fileLength = (int) file.length();
            LWP.ask(request, new UploadReply(getFragListener(timeout)) {

                @Override
                public void on(Response response) {
                    switch (response.status()) {
                        case OK:
                            UpResponse upResponse = UploadTools.parseResponse(response.header(UP_RESPONSE),
                                    response.payload());
                            // 设置本次上传的id、分片大小和分片序号
                            upId = upResponse.getTaskId();
                            setUpFrag(upResponse.getUpFrag());
                            upIdx = upResponse.getUpIdx();
                            
                            String tmp = response.header(UP_IP);
                            if (tmp != null) {
                                uip = Long.valueOf(tmp);
                            }
                            // A stream not yet committed starts watching the file so each write
                            // triggers a fragment; in every other case the fragment chain starts
                            // at once.
                            if (isStreamming && !canRecursive.get()) {
                                uploadStreamFile(timeout, file.getAbsolutePath());
                            } else {
                                uploadFragRecursiveIfNeed(timeout, getFragListener(timeout));
                            }
                            break;
                    // Clearing preparing lets commitStreaming call prepare again; the response
                    // then goes to the UploadReply base handler.
                    default:
                        preparing = false;
                        super.on(response);
                    }
                }
            });
        } catch (Exception e) {
            // Any exception while reading the length or sending the request ends the upload with
            // UNKNOWN_ERROR.
            preparing = false;
            uploadCallback.onFailed(getExtra(), ErrorMsg.UNKNOWN_ERROR);
            logger.logException("[upload] prepare occur error", e);
        }
    }
    
    /**
     * When the server size would split the file into more than ten pieces, the size becomes a
     * tenth of the file, capped at 50,000 bytes. Example: 2,000,000 bytes with 100,000 from the
     * server gives 20 pieces, so 200,000, capped to 50,000; 40,000 bytes with 1,000 gives 4,000;
     * 500,000 bytes with 100,000 keeps 100,000.
     */
    private void setUpFrag(int fromServer) {
        if (file.length()/fromServer > 10) {
            upFrag = (int) (file.length()/10);
            if (upFrag > 50000) {
                upFrag = 50000;
            }
        } else {
            upFrag = fromServer;
        }
    }
    
    /**
     * The commit header joins "upId;upIdx;mediaType", the commit flags, "crc32=<value>" and
     * "fext=<ext>", and the payload is the fragment at upIdx, which holds the file's remaining
     * tail.
     */
    public void commit(final long timeout, final OnCommitListener listener) {
        if (interrupted) {
            listener.onFailed(ErrorMsg.CLIENT_INTERRUPT);
            return;
        }
        Request request = Request.newRequest(UPLOAD_COMMIT);
        String upReqHead = getUpRequestHead();
        String flags = getFlags(true);
        String crc32 = getCheckSum();
        // If the file can't be read for its checksum, the commit fails before any request is sent.
        if (crc32 == null) {
            listener.onFailed(ErrorMsg.FILE_READ_ERROR);
            return;
        }
        StringBuilder sb = new StringBuilder(upReqHead+ (flags==null? "" : (";" + flags)) + ";" + crc32);
        String ext = UploadTools.getExtension(this.fileName);
        if (ext != null) {
            sb.append(";fext="+ext);
        }
        request.header(UP_REQUEST, sb.toString());
        setHead(request);
        byte[] dst = null;
        try {
            dst = getFragBuf(upIdx);
        } catch (IOException e) {
            listener.onFailed(ErrorMsg.UNKNOWN_ERROR);
            logger.logException("[upload] commit get frag occur error", e);
            return;
        }
        // When getFragBuf returns null, the commit is sent without a payload.
        if (dst != null) {
            request.payload(dst);
        }
        LWP.ask(request, new UploadReply(listener) {

            @Override
            public void on(Response response) {
                switch (response.status()) {
                    case OK:
                        try {
                            processOk(response);
                        } catch (IOException e) {
                            logger.logException("[upload] commit process response occur error", e);
                            listener.onFailed(ErrorMsg.FILE_READ_ERROR);
                        }
                        break;
                    default:
                        // A failed commit resets the index to 0, which is also the value getExtra
                        // reports afterwards.
                        upIdx = 0;
                        logger.logError("[upload] commit response code " + response.status().code);
                        listener.onFailed(ErrorMsg.UPLOAD_SERVER_ERROR);
                        break;
                }
            }
            
            public void processOk(Response response) throws IOException {
                String upResp = response.header(UP_RESPONSE);
                UpResponse upResponse = UploadTools.parseResponse(upResp, response.payload());
                String progressUpId = upResponse.getTaskId();
                // A different task id means the server restarted the task, so the upload takes the
                // new id, index and uip and resumes sending fragments rather than finishing.
                if(!upId.equals(progressUpId)) {
                    /**
                     * 上传中断， 收到中断通知，从upIdx，upId获取当前上传进度，准备重试
                     * upId不同，从头开始
                     */
                    upId = progressUpId;
                    upIdx = upResponse.getUpIdx();
                    String tmp = response.header(UP_IP);
                    if (tmp != null) {
                        uip = Long.valueOf(tmp);
                    }
                    uploadFragRecursiveIfNeed(timeout, getFragListener(timeout));
                } else {
                    if (upResponse.getUri() != null) {
                        resMapping.put(URI, upResponse.getUri());
                    }
                    if (upResponse.getThumb() != null) {
                        resMapping.put(THUMB, upResponse.getThumb());
                    }
                    if (upResponse.getHd() != null) {
                        resMapping.put(HD, upResponse.getHd());
                    }
                    // A media id overrides the uri and thumb entries set just above.
                    if (upResponse.getMediaId() != null) {
                        resMapping.put(URI, upResponse.getMediaId());
                        resMapping.put(THUMB, upResponse.getMediaId());
                    }
                    // callback is the listener passed to commit; in the fragment chain it forwards
                    // resMapping to uploadCallback.
                    callback.onSuccess();
                }
            }
        });
    }
    
    /**
     * Only the first call acts, because the compare-and-set moves canRecursive from false to true
     * once. It stops the watcher, then starts prepare if no task id exists and no begin request is
     * pending, or else restarts the fragment chain, which can now run to a commit. If a begin
     * request is still pending, its reply sees canRecursive true and starts the chain itself.
     */
    public void commitStreaming(long timeout, final Uploader.OnFileUploadListener listener) {
        // 直到flag==true调用
        logger.debug("[Upload] commit streaming: " + file.getName());
        if (canRecursive.compareAndSet(false, true)) {
            // Replaces the result wrapper, so final results go to this listener.
            setOnFileCallback(listener);
            if (observer != null) {
                observer.stopWatching();
                observer = null;
            }
            if (UPLOAD_START_ID.equalsIgnoreCase(upId)) {
                if (!preparing) {
                    this.prepare(timeout);
                }
            } else {
                uploadFragRecursiveIfNeed(timeout, getFragListener(timeout));
            }
        }
    }
    
    public void setPrivate(boolean isPrivate){
    	this.isPrivate = isPrivate;
    }

    
    /**
     * Marks the upload interrupted. With a task id it sends a rollback and reports on an OK reply;
     * without one it reports at once. Either way the id is returned under "upId" in resMapping.
     */
    public void interrupt(final OnInterruptListener callback) {
        interrupted = true;
        if (!UPLOAD_START_ID.equals(upId)) {
            Request request = Request.newRequest(UPLOAD_ROLLBACK);
            String upReqHead = getUpRequestHead();
            request.header(UP_REQUEST, upReqHead);
            setHead(request);
            LWP.ask(request, new UploadReply(callback) {

                @Override
                public void on(Response response) {
                    switch (response.status()) {
                        case OK:
                            try {
                                processOk(response);
                            } catch (IOException e) {
                                logger.logException("[upload] interrupt process response occur error", e);
                                this.callback.onFailed(ErrorMsg.FILE_READ_ERROR);
                            }
                            break;
                        default:
                            logger.logError("[upload] interrupt response code " + response.status().code);
                            this.callback.onFailed(ErrorMsg.UPLOAD_SERVER_ERROR);
                            break;
                    }
                }

                public void processOk(Response response) throws IOException {
                    resMapping.put(UPLOAD_ID, upId);
                    ((OnInterruptListener)this.callback).onSuccess(resMapping);
                }
            });
        } else {
            resMapping.put(UPLOAD_ID, upId);
            callback.onSuccess(resMapping);
        }
    }
    
    /**
     * Reads fragment idx from offset idx * upFrag. Returns null when the offset is at or past the
     * end, when an uncommitted stream would get only part of a fragment, or when the read comes up
     * short. Example: with upFrag 50,000 and a 120,000-byte file, idx 2 reads 20,000 bytes from
     * offset 100,000 and idx 3 gives null; for an uncommitted stream, idx 2 stays null until the
     * file reaches 150,000 bytes.
     */
    private byte[] getFragBuf(int idx) throws IOException {
        byte[] dst = null;
        int fileLength = (int) file.length();
        int offset = upFrag * idx;
        int len = upFrag;
        if (offset >= fileLength) //上传结束之后，还一直向直播流写入数据
            return null;
        if ((upFrag + offset) > fileLength) {
            if (isStreamming && !canRecursive.get()) {
                return null;
            }
            len = fileLength - offset;
        }
        dst = new byte[len];
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        randomAccessFile.seek(offset);
        int readSize = randomAccessFile.read(dst);
        close(randomAccessFile);
        // A short read becomes null, which the fragment loop treats as nothing to send.
        if (readSize != dst.length) {
            dst = null;
        }
        return dst;
    }
    
    /**
     * Each call sends one fragment, at upIdx. On an OK reply it takes upIdx from the server and
     * reports progress; when canRecursive is set it then either calls itself for the next fragment
     * or commits, so the replies drive the loop.
     */
    public void uploadFragRecursiveIfNeed(final long timeout, final UploaderV1.OnUploadFragListener listener) {
        if (interrupted) {
            listener.onFailed(ErrorMsg.CLIENT_INTERRUPT);
            return;
        }
        // For streams, return if a request is already in flight; the next MODIFY event or
        // commitStreaming tries again.
        if(isStreamming && !askingOrNot.compareAndSet(false, true)) return;
        byte[] dst = null;
        try {
            dst = getFragBuf(upIdx);
        } catch (IOException e) {
            listener.onFailed(ErrorMsg.UNKNOWN_ERROR);
            askingOrNot.compareAndSet(true, false);
            return;
        }
        // Nothing to send yet: release the gate and return without any callback.
        if (dst == null) {
            askingOrNot.compareAndSet(true, false);
            return;
        }
        // Bytes sent once this fragment lands, fixed before the request: upFrag 50,000, idx 1 and
        // a 50,000-byte read give 100,000.
        final int offset = upFrag * upIdx + dst.length;
        Request request = Request.newRequest(UPLOAD_EXECUTE);
        request.payload(dst);
        // up-req: task id; idx; media type; flags
        String upReqHead = getUpRequestHead();
        String flags = getFlags(false);
        request.header(UP_REQUEST, upReqHead+ (flags==null? "" : (";" + flags)));
        setHead(request);
        logger.debug("[Upload] send frag "+upReqHead);
        LWP.ask(request, new UploadReply(listener) {

            @Override
            public void on(Response response) {
                switch (response.status()) {
                    case OK:
                        try {
                            processOk(response);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.callback.onFailed(ErrorMsg.FILE_READ_ERROR);
                            askingOrNot.compareAndSet(true, false);
                        }
                        break;
                    default:
                        this.callback.onFailed(ErrorMsg.UNKNOWN_ERROR);
                        askingOrNot.compareAndSet(true, false);
                        break;

                }
            }
            
            public void processOk(Response response) throws IOException {
                String upResp = response.header(UP_RESPONSE);
                UpResponse upResponse = UploadTools.parseResponse(upResp, response.payload());
                String progressUpId = upResponse.getTaskId();
                // 返回的时候，文件大小可能变更了，这里需要重新获取一下大小
                fileLength = (int) file.length();
                upIdx = upResponse.getUpIdx();
                int curOffset = offset;
                if (!upId.equals(progressUpId)) {
                    /**
                     * 上传中断， 收到中断通知，从upIdx，upId获取当前上传进度，准备重试
                     * upId不同，从头开始
                     */
                    upId = progressUpId;
                    String tmp = response.header(UP_IP);
                    if (tmp != null) {
                        uip = Long.valueOf(tmp);
                    }
                    // After a server restart, progress is taken from the server's index rather
                    // than from the local offset.
                    curOffset = upIdx * upFrag;
                }

                listener.onUploadProcess(fileLength, curOffset);
                // The gate is released before chaining so the next call can take it again.
                askingOrNot.compareAndSet(true, false);
                if (canRecursive.get()) {
                    // More than one fragment left means the chain continues; otherwise commit,
                    // which carries the rest. Example: 120,000 bytes, upFrag 50,000, curOffset
                    // 100,000 leaves 20,000, so commit; exactly 50,000 left also commits.
                    if (fileLength - curOffset > upFrag) {
                        uploadFragRecursiveIfNeed(timeout, getFragListener(timeout));
                    } else {
                        // The commit result goes straight to uploadCallback, with resMapping on
                        // success and getExtra on failure.
                        commit(timeout, new OnCommitListener() {

                            @Override
                            public void onSuccess() {
                                UploaderV1.this.uploadCallback.onSuccess(resMapping);
                            }

                            @Override
                            public void onFailed(ErrorMsg.EStatus errorStatus) {
                                logger.logError("[upload] commit failed");
                                UploaderV1.this.uploadCallback.onFailed(getExtra(), errorStatus);
                            }

                        });
                    }
                }
            }
        });
    }
    /**
     * Adapts fragment events to uploadCallback, attaching getExtra to progress and failure
     * reports.
     */
    protected OnUploadFragListener getFragListener(final long timeout) {
        return new OnUploadFragListener() {

            @Override
            public void onUploadProcess(int total, int offset) {
                UploaderV1.this.uploadCallback.onUploadProcess(getExtra(), total, offset);
            }

            @Override
            public void onSuccess() {
                UploaderV1.this.uploadCallback.onSuccess(resMapping);
            }

            @Override
            public void onFailed(ErrorMsg.EStatus errorStatus) {
                UploaderV1.this.uploadCallback.onFailed(getExtra(), errorStatus);
            }
            
        };
    }
    
    /**
     * Builds a new snapshot of the state needed to resume: path, mime type, uip, task id, index,
     * media-id flag and fragment size.
     */
    public UploaderExtra getExtra() {
        UploaderExtra extra = new UploaderExtra();
        extra.setFilePath(file.getPath());
        extra.setMimeType(mimeType);
        extra.setUip(uip);
        extra.setUpId(upId);
        extra.setUpIdx(upIdx);
        extra.setMediaId(isMediaId);
        extra.setUpFrag(upFrag);
        return extra;
    }

    /**
     * Sends a fragment on each MODIFY event of the path and ignores all other events; the observer
     * is kept in a field so commitStreaming can stop it.
     */
    private void uploadStreamFile(final long timeout,final String file) {
        observer = new FileObserver(file) {
            @Override
            public void onEvent(int event, String path) {
                switch (event) {
                    case FileObserver.MODIFY:
                        uploadFragRecursiveIfNeed(timeout, getFragListener((timeout)));
                        break;
                    default:
                        break;
                }
            }
        };
        observer.startWatching();
    }

    public void close(RandomAccessFile randomAccessFile) {
        if (null != randomAccessFile) {
            try {
                randomAccessFile.close();
            } catch (IOException e) {

            }
        }
    }

    /**
     * CRC32 of the whole file, read in 16 KB blocks; returns -1 on any exception, which can't be
     * mistaken for a result because CRC32 values are never negative.
     */
    private long crc32() {
        long value = 0;
        InputStream fi = null;
        try {
            CRC32 crc32 = new CRC32();
            fi = new FileInputStream(this.file);
            byte[] buf = new byte[1024 * 16];
            int gByte = fi.read(buf);
            while (gByte > 0) {
                crc32.update(buf, 0, gByte);
                gByte = fi.read(buf);
            }
            fi.close();
            value = crc32.getValue();
        } catch (Exception e) {
            value = -1;
            logger.logException("[upload] crc32 read file occur error", e);
        } finally {
            try {
                if (fi != null) {
                    fi.close();
                }
                
            } catch (IOException e) {

            } 
        }
        return value;
    }

    /**
     * uip is sent back only once the server has given a positive one; only non-streaming requests
     * get the SLAVER attribute.
     */
    private void setHead(Request request) {
        if (uip > 0) {
            request.header(UP_IP, String.valueOf(uip));
        }
        if (!this.isStreamming) {
            request.attr(Attributes.SLAVER).set(true);
        }
    }

    /**
     * Wraps the caller's listener: success and failure first remove the path from uploaders and
     * forward only if it was present, while progress is always forwarded.
     */
    public void setOnFileCallback(final Uploader.OnFileUploadListener listener) {
        this.uploadCallback = new OnFileUploadListener() {
            @Override
            public void onSuccess(Map<String, String> resMapping) {
                Boolean ok = uploaders.remove(file.getPath());
                if (ok == null) {
                    logger.warnf("[Upload] upload remove listener failed, %s", file.getPath());
                } else {
                    listener.onSuccess(resMapping);
                    long endTime = SystemClock.elapsedRealtime();
                    logger.infof("[Upload] upload %s %s used %s ms", fileLength,file.getName(), endTime-startTime);
                }
            }

            @Override
            public void onFailed(UploaderExtra extra, ErrorMsg.EStatus message) {
                Boolean ok = uploaders.remove(file.getPath());
                if (ok != null) {
                    listener.onFailed(extra, message);
                    logger.warnf("[Upload] %s, failed, %s", file.getName(), message);
                } else {
                    logger.warnf("[Upload] %s, already remove, %s", file.getName(), message);
                }
            }

			@Override
			public void onUploadProcess(UploaderExtra extra, int total,
					int offset) {
                listener.onUploadProcess(extra, total, offset);
                logger.debug(String.format("[Upload] uploading %s with %s/%s", file.getName(),offset, total));
			}
        };
    }
    
    public static UploaderV1 uploadFile(final String uploadUrl, final long timeout,
            final boolean isStreaming, final UploaderExtra extra, final Uploader.OnFileUploadListener listener, boolean wifiOnly) {
        UploaderV1 uploader = null;
        // A null extra or an empty path fails before any file access.
        if (extra == null || TextUtils.isEmpty(extra.getFilePath())) {
            listener.onFailed(extra, ErrorMsg.UPLOAD_PARAMETER_EMPTY);
            logger.logError("[Upload] Upload file parameters empty");
            return null;
        }
        File file = new File(extra.getFilePath());
        // Streaming files may be empty at the start because they grow during the upload; other
        // files must have content.
        if (!file.exists() || (!isStreaming && file.length() == 0)) {
            listener.onFailed(extra, ErrorMsg.FILE_SIZE_ZERO);
            logger.logError("[Upload] Upload file not exist or length zero: " + extra.getFilePath());
            return null;
        }
        try {
            uploader = new UploaderV1(uploadUrl, file, extra.getMimeType(), isStreaming);
        } catch (Throwable t) {
            listener.onFailed(extra, ErrorMsg.UNKNOWN_ERROR);
            logger.logException("[Upload] Upload file occur unknown error", t);
            return null;
        }
        if (extra.isAvatar()) {
            uploader.isAvatar = true;
        }
        if (extra.isHd()) {
            uploader.isHd = true;
        }
        if (extra.isPrivate()) {
            uploader.isPrivate = true;
        }
        if (extra.isMediaId()) {
            uploader.isMediaId = true;
        }
        uploader.wifiOnly = wifiOnly;
        if (extra.getUpId() != null) {
            uploader.upId = extra.getUpId();
        }
        // A saved index above 0 is kept only with a positive saved fragment size; otherwise the
        // index goes to 0. These values go into the begin header, and an OK begin reply then sets
        // both from the server.
        if (extra.getUpIdx() > 0) {
            uploader.upIdx = extra.getUpIdx();
            int prevFrag = extra.getUpFrag();
            if (prevFrag <= 0) {
                uploader.upIdx = 0;
            } else {
                uploader.upFrag = prevFrag;
            }
        }
        if (extra.getUip() > 0) {
            uploader.uip = extra.getUip();
        }

        final String path = file.getPath();
        // Registered before prepare so that a failure during prepare finds the entry and reaches
        // the listener.
        uploaders.put(path, true);
        uploader.setOnFileCallback(listener);
        uploader.prepare(timeout);
        return uploader;
    }

    String getUpRequestHead() {
        return upId + ";" + upIdx + ";" + mediaType.getValue();
    }

    /**
     * Begin and fragment requests carry only "flag=stm" for streams and an empty string otherwise.
     * A commit lists every set flag joined by "&" with the trailing one dropped, so avatar plus hd
     * gives "flag=ava&hd", and no flags gives null.
     */
    String getFlags(boolean isCommitted) {
        String s = "";
        if (!isCommitted) {
            s = (isStreamming ? "flag=stm" : "");
        } else {
            StringBuilder sb = null;
            if (isAvatar || isHd || isMediaId || isPrivate || isStreamming) {
                sb = new StringBuilder();
                sb.append("flag=");
                if (isAvatar) sb.append("ava&");
                if (isHd) sb.append("hd&");
                if (isMediaId) sb.append("mi&");
                if (isPrivate) sb.append("pri&");
                if (isStreamming) sb.append("stm&");
            }
            s = (sb == null? null : sb.toString().substring(0, sb.length() - 1));
        }
        return s;
    }

    /**
     * Returns null when the checksum could not be read, which makes commit fail with
     * FILE_READ_ERROR.
     */
    private String getCheckSum() {
        long value = this.crc32();
        if (value < 0) {
            return null;
        }
        return "crc32=" + value;
    }


    /**
     * Base callback shape; OnBeginListener and OnCommitListener add nothing to it.
     */
    public static interface UploadListener{
        void onSuccess();
        void onFailed(ErrorMsg.EStatus errorStatus);
    }
    public interface OnBeginListener
            extends UploadListener{
    }

    public interface OnUploadFragListener extends UploadListener {
        void onUploadProcess(int total, int offset);
    }

    public interface OnCommitListener
            extends UploadListener {
    }

    /**
     * interrupt calls the map form of onSuccess, casting the reply's callback to this type.
     */
    public interface OnInterruptListener extends UploadListener {
        void onSuccess(Map<String, String> resMapping);
        void onFailed(ErrorMsg.EStatus errorStatus);
    }
}
