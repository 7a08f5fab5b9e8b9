/*
 * Starts an upload of a local file through one of two backends and returns a handle that sends
 * later streaming commits and privacy settings to the backend it used. uploadFile chooses the
 * backend from Config.MAX_RETRY_COUNT. A value of 1 delegates to UploaderV1. Any other value
 * builds an UpFileItem, wraps the caller's listener with logging and performance reporting, and
 * queues the item on the UploadManager singleton. The closeV2 flag fixed at construction decides
 * every later dispatch: V1 handles hold a null item, and V2 handles hold a null UploaderV1.
 * commitStreaming is called on a returned handle, after the upload has started, to finish a
 * streamed file.
 */
package com.selrovel.protocol.upload;

import com.selrovel.protocol.media.MediaType;
import android.os.SystemClock;
import android.text.TextUtils;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.log.LogManager2;
import com.selrovel.protocol.log.LogUploader;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.PerfLogger;

import java.io.File;
import java.util.Map;

public class Uploader {

    /**
     * Shared SDK logger used by the static factories and by the listener wrappers.
     */
    static Logger logger = LogManager2.getSdkLogger();

    /**
     * Item queued on UploadManager for the V2 path; null on handles made by the V1 factories.
     */
    private UpFileItem upFileItem;

    /**
     * True for V1 handles; commitStreaming and setPrivate branch on it.
     */
    private boolean closeV2;

    /**
     * Backing V1 uploader; null on V2 handles.
     */
    private UploaderV1 uploaderV1;

    public Uploader(UpFileItem upFileItem, UploaderV1 uploaderV1, boolean closeV2) {
        this.upFileItem = upFileItem;
        this.closeV2 = closeV2;
        this.uploaderV1 = uploaderV1;
    }

    /**
     * Synchronized on the class, so concurrent calls choose a path and enqueue one at a time,
     * while the V1 and wifi-only factories are not synchronized. Example: MAX_RETRY_COUNT 1 takes
     * V1, and 3 takes V2.
     */
    public static synchronized Uploader uploadFile(String uploadUrl, long timeoutMillis, boolean streaming,
                                                   UploaderExtra extra, OnFileUploadListener listener) {
        if (Config.MAX_RETRY_COUNT == 1) {
            return uploadFileV1(uploadUrl, timeoutMillis, streaming, extra, listener);
        } else {
            return uploadFileV2(uploadUrl, timeoutMillis, streaming, extra, listener);
        }
    }

    public static Uploader uploadFileV1(String uploadUrl, long timeoutMillis, boolean streaming,
                                                           UploaderExtra extra, OnFileUploadListener listener) {
        UploaderV1 uploaderV1 = UploaderV1.uploadFile(uploadUrl, timeoutMillis, streaming, extra, listener, false);
        return new Uploader(null, uploaderV1, true);
    }

    /**
     * Passes a null URL and a zero timeout, leaving both to UploaderV1, and always returns a V1
     * handle.
     */
    public static Uploader uploadFileWifiOnly(boolean streaming, UploaderExtra extra, OnFileUploadListener listener, boolean wifiOnly) {
        UploaderV1 uploaderV1 = UploaderV1.uploadFile(null, 0, streaming, extra, listener, wifiOnly);
        return new Uploader(null, uploaderV1, true);
    }

    private static Uploader uploadFileV2(String uploadUrl, long timeoutMillis, boolean streaming,
                                             UploaderExtra extra, final OnFileUploadListener listener) {
        // Taken before validation, so elapsed times reported in the callbacks cover queueing and
        // transfer.
        final long startTime = SystemClock.elapsedRealtime();
        // Bad input is reported synchronously through the listener and returns null instead of a
        // handle, so callers must check the result.
        if (extra == null || TextUtils.isEmpty(extra.getFilePath())) {
            listener.onFailed(extra, ErrorMsg.UPLOAD_PARAMETER_EMPTY);
            logger.logError("[uploader] Upload file parameters empty");
            return null;
        }
        final File file = new File(extra.getFilePath());
        // An existing but empty file passes only for streaming uploads; a non-streaming file of
        // length 0 fails with FILE_SIZE_ZERO.
        if (!file.exists() || (!streaming && file.length() == 0)) {
            listener.onFailed(extra, ErrorMsg.FILE_SIZE_ZERO);
            logger.logError("[uploader] Upload file not exist or length zero: " + extra.getFilePath());
            return null;
        }
        final String filePath = extra.getFilePath();
        final UploadManager up = UploadManager.getInstance();
        final MediaType mediaType = UploadTools.getMediaType(filePath);
        UpFileItem upFileItem = new UpFileItem(filePath, mediaType);
        upFileItem.loadFromExtra(extra);
        // These assignments run after loadFromExtra, so they win over anything it sets on the same
        // fields.
        upFileItem.isStreamming = streaming;
        upFileItem.isWebpToJpg = extra.isWebpToJpg();
        // File length is read when the callback fires, so a streamed file reports its final size.
        // Success and failure are logged with size and elapsed time and sent to PerfLogger with a
        // success flag. Failures are also reported through LogUploader before being forwarded.
        // Progress passes through unchanged.
        upFileItem.addOnFileUploadListener(new com.selrovel.protocol.upload.OnFileUploadListener() {
            @Override
            public void onSuccess(Map<String, String> map) {
                long elapse = SystemClock.elapsedRealtime() - startTime;
                long fileLen = file.length();
                logger.logError("[uploader] onSuccess, file " + file.getName() + ", size " + fileLen + ", elapse " + elapse);
                PerfLogger.logMediaDownload(mediaType.getValue(), fileLen, elapse, true);
                listener.onSuccess(map);
            }

            @Override
            public void onFailed(UploaderExtra uploaderExtra, ErrorMsg.EStatus status) {
                long elapse = SystemClock.elapsedRealtime() - startTime;
                long fileLen = file.length();
                logger.logError("[uploader] onFailed, file " + file.getName() + ", size " + fileLen + ", elapse " + elapse);
                logger.logError("[uploader] onFailed " + status.toString() + "," + status.reason());
                PerfLogger.logMediaDownload(mediaType.getValue(), fileLen, elapse, false);
                LogUploader.reportError("Uploader", status.toString() + "," + status.reason());
                listener.onFailed(uploaderExtra, status);
            }

            @Override
            public void onUploadProcess(UploaderExtra uploaderExtra, int index, int len) {
                listener.onUploadProcess(uploaderExtra, index, len);
            }
        });
        // The item is queued before the handle is returned, so callbacks may fire before the
        // caller receives it.
        up.addUpFileItem(upFileItem);
        logger.info("[uploader] uploadFile " + filePath);
        return new Uploader(upFileItem, null, false);
    }

    public void commitStreaming(long millisTimeout, final OnFileUploadListener listener) {
        if (closeV2) {
            uploaderV1.commitStreaming(millisTimeout, listener);
        } else {
            commitStreammingV2(millisTimeout, listener);
        }
    }

    /**
     * Needs a V2 handle with a non-null item. It installs a wrapper that logs the item's name and
     * length and forwards to the commit listener, then asks UploadManager to commit the stream.
     */
    private void commitStreammingV2(long millisTimeout, final OnFileUploadListener listener) {
        logger.infof("[uploader] commitStreaming %s", upFileItem.getFileName());
        final UploadManager up = UploadManager.getInstance();
        upFileItem.updateUploadListener(new com.selrovel.protocol.upload.OnFileUploadListener() {
            @Override
            public void onSuccess(Map<String, String> map) {
                logger.logError("[uploader] stream onSuccess, file " + upFileItem.getFileName() + ", size " + upFileItem.getFileLen());
                listener.onSuccess(map);
            }

            @Override
            public void onFailed(UploaderExtra uploadInfo, ErrorMsg.EStatus error) {
                logger.logError("[uploader] stream onFailed, file " + upFileItem.getFileName() + ", size " + upFileItem.getFileLen());
                listener.onFailed(uploadInfo, error);
            }

            @Override
            public void onUploadProcess(UploaderExtra uploaderExtra, int index, int len) {
                listener.onUploadProcess(uploaderExtra, index, len);
            }
        });
        up.commitUploadStream(upFileItem);
    }

    /**
     * 是否私有文件，对应私有空间
     */
    public void setPrivate(boolean isPrivate) {
        // On a V1 handle without an uploader the call does nothing. On a V2 handle it writes the
        // flag onto the already queued item.
        if (closeV2) {
            if (uploaderV1 != null) {
                uploaderV1.setPrivate(isPrivate);
            }
        } else {
            upFileItem.isPrivate = isPrivate;
        }
    }


    /**
     * Callers implement this nested type. The anonymous wrappers implement the package-level
     * OnFileUploadListener of the same name and forward each call here.
     */
    public interface OnFileUploadListener {

        /**
         * Receives the result map exactly as the wrapper got it.
         */
        public void onSuccess(Map<String, String> keys);

        public void onFailed(UploaderExtra uploadInfo, ErrorMsg.EStatus error);

        /**
         * Receives index and len unchanged from the underlying upload's progress callback.
         */
        public void onUploadProcess(UploaderExtra uploaderExtra, int index, int len);

    }


}
