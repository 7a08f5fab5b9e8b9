/*
 * Tracks one file uploaded in fixed-size fragments: getNextAvailableFrag reads the next fragment
 * from disk, markFragFinished records acknowledged ones and adds their bytes to the progress
 * total, and checkFileUploadFinished reports when every fragment is done. The task ID, uip and
 * fragment size can be restored from an UploaderExtra and are written back into it before
 * listeners hear of progress or failure, so a later upload can carry on the same task. Fragment
 * bookkeeping is guarded by the object monitor; the public flags, lock and counters are for the
 * upload code to use directly.
 */
package com.selrovel.protocol.upload;

import com.selrovel.protocol.media.MediaType;
import com.selrovel.protocol.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;

/**
 * 一个待上传的文件：按分片读出，记录已发送和已完成的分片（V2 上传）
 */
public class UpFileItem {

    /**
     * Task ID used until the server or an extra supplies one.
     */
    private static final String UPLOAD_START_ID = "-1";
    private static final int DEFAULT_FRAG_SIZE = 100000;

    public volatile boolean isStreamming = false;
    public volatile boolean isWebpToJpg = false;
    public volatile boolean isPrivate = false;
    public volatile boolean isAvatar = false;
    public volatile boolean isHd = false;
    public volatile boolean isMediaId = false;
    /**
     * Until set, a streamed file's short trailing fragment is held back.
     */
    public volatile boolean streamCommitted = false;
    public final AtomicBoolean prepareReady = new AtomicBoolean(false);
    public final AtomicBoolean fileCommitted = new AtomicBoolean(false);
    public final ReentrantLock commitLock = new ReentrantLock();
    public final AtomicInteger retryTimes = new AtomicInteger(0);
    public int resetTimes = 0;
    public long preStartTime;

    private final String filePath;
    private final MediaType mediaType;
    private final List<OnFileUploadListener> listeners = new CopyOnWriteArrayList<OnFileUploadListener>();
    private UploaderExtra extra;
    private volatile String upId = UPLOAD_START_ID;
    private volatile long uip;
    private volatile int fragSize = DEFAULT_FRAG_SIZE;
    /**
     * Length snapshot; a growing streamed file needs resetFileLen before new bytes become
     * fragments.
     */
    private volatile int fileLen;
    /**
     * Advances when a fragment is read, not when it is acknowledged.
     */
    private int nextIdx = 0;
    /**
     * A set, so a repeated acknowledgment counts once.
     */
    private final Set<Integer> finished = new HashSet<Integer>();
    private long uploaded = 0;

    public static class Frag {
        public int idx;
        public byte[] fragBody;
    }

    public UpFileItem(String filePath, MediaType mediaType) {
        this.filePath = filePath;
        this.mediaType = mediaType;
        resetFileLen();
    }

    /**
     * A null upId and a non-positive uip or frag size keep the current values; the four flags are
     * copied as they are.
     */
    public void loadFromExtra(UploaderExtra extra) {
        this.extra = extra;
        isPrivate = extra.isPrivate();
        isAvatar = extra.isAvatar();
        isHd = extra.isHd();
        isMediaId = extra.isMediaId();
        if (extra.getUpId() != null) {
            upId = extra.getUpId();
        }
        if (extra.getUip() > 0) {
            uip = extra.getUip();
        }
        setFragSize(extra.getUpFrag());
    }

    public void addOnFileUploadListener(OnFileUploadListener listener) {
        listeners.add(listener);
    }

    /**
     * Replaces every listener with this one.
     */
    public void updateUploadListener(OnFileUploadListener listener) {
        listeners.clear();
        listeners.add(listener);
    }

    public String getUpId() {
        return upId;
    }

    public void setUpId(String upId) {
        this.upId = upId;
    }

    public String getFileName() {
        return new File(filePath).getName();
    }

    public String getFilePath() {
        return filePath;
    }

    public int getFileLen() {
        return fileLen;
    }

    public void resetFileLen() {
        // A missing file gives 0 from File.length.
        fileLen = (int) new File(filePath).length();
    }

    public long getUip() {
        return uip;
    }

    public void setUip(long uip) {
        this.uip = uip;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public int getFragSize() {
        return fragSize;
    }

    public void setFragSize(int fragSize) {
        // Ignores 0 and negatives, keeping the divisions by fragSize defined.
        if (fragSize > 0) {
            this.fragSize = fragSize;
        }
    }

    /** 服务器换了任务号：从头再传 */
    public synchronized void reset() {
        nextIdx = 0;
        finished.clear();
        uploaded = 0;
        resetTimes++;
    }

    /** 下一个可发送的分片；流式上传未提交时只发完整的分片；没有时为 null */
    public synchronized Frag getNextAvailableFrag() throws IOException {
        // Example: fragSize 100000, fileLen 250000: indices 0 and 1 read 100000 bytes, index 2
        // reads 50000 from offset 200000, and index 3 gets null.
        long offset = (long) nextIdx * fragSize;
        int length = (int) Math.min(fragSize, fileLen - offset);
        if (length <= 0 || (isStreamming && !streamCommitted && length < fragSize)) {
            return null;
        }
        Frag frag = new Frag();
        frag.idx = nextIdx;
        frag.fragBody = new byte[length];
        // Opened per fragment and closed in finally; a file shorter than fileLen makes readFully
        // throw EOFException and nextIdx stays put.
        RandomAccessFile file = new RandomAccessFile(filePath, "r");
        try {
            file.seek(offset);
            file.readFully(frag.fragBody);
        } finally {
            file.close();
        }
        nextIdx++;
        return frag;
    }

    public synchronized void markFragFinished(int idx) {
        if (idx >= 0 && finished.add(idx)) {
            // Adds that fragment's real size: index 2 of the file above adds 50000.
            uploaded += Math.min(fragSize, fileLen - (long) idx * fragSize);
        }
    }

    public synchronized boolean checkFileUploadFinished() {
        // Ceiling division: 250000 bytes at 100000 gives 3; an empty file gives 0 and counts as
        // finished.
        int total = (fileLen + fragSize - 1) / fragSize;
        for (int i = 0; i < total; i++) {
            if (!finished.contains(i)) {
                return false;
            }
        }
        return true;
    }

    /** 整个文件的 crc32；读不出时为 -1，服务器校验不过 */
    public long getCrc32CheckSum() {
        // Reads the whole file again on every call.
        CRC32 crc32 = new CRC32();
        InputStream in = null;
        try {
            in = new FileInputStream(filePath);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                crc32.update(buffer, 0, n);
            }
        } catch (IOException e) {
            return -1;
        } finally {
            IOUtils.closeQuietly(in);
        }
        return crc32.getValue();
    }

    public void onSuccess(Map<String, String> result) {
        for (OnFileUploadListener listener : listeners) {
            listener.onSuccess(result);
        }
    }

    public void onFailed(ErrorMsg.EStatus status) {
        stampExtra();
        for (OnFileUploadListener listener : listeners) {
            listener.onFailed(extra, status);
        }
    }

    public void onUploadProcess(int idx, int len) {
        long done;
        synchronized (this) {
            // Copied under the lock so listeners run outside it.
            done = uploaded;
        }
        stampExtra();
        for (OnFileUploadListener listener : listeners) {
            listener.onUploadProcess(extra, fileLen, (int) done);
        }
    }

    /** 监听拿到的 extra 带上服务器的任务号，用它再传时接着这个任务（loadFromExtra） */
    private void stampExtra() {
        // Before loadFromExtra nothing is stamped and listeners receive a null extra.
        if (extra != null) {
            extra.setUpId(upId);
            extra.setUip(uip);
            extra.setUpFrag(fragSize);
        }
    }
}
