/*
 * Singleton entry point that uploads local files and reports through UploadListener. Asynchronous
 * uploads first derive a fingerprint key from the file and request id. A cached media id for that
 * key finishes the request at once; otherwise all requests for the same key share one
 * SharedUploadTask, kept in uploadingTasks until the task calls removeAndPost. The synchronous
 * path skips the cache and sharing and returns an UploadCommitter for a SingleUploadTask. Both
 * paths build parameters in buildExtra, and shared tasks resume from a stored breakpoint record
 * when one exists.
 */
package com.alibaba.wukong.im;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.selrovel.protocol.media.MediaIdManager;
import com.selrovel.protocol.upload.UploaderExtra;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MediaUploader implements SharedUploadTask.UploadChannel {
    /**
     * Always null, so every extra built here carries a null token.
     */
    private final static String token = null;
    /**
     * Running shared tasks by fingerprint key; every access locks the map itself, because
     * removeAndPost is reached from the upload callbacks.
     */
    private final Map<String, SharedUploadTask> uploadingTasks = new HashMap<String, SharedUploadTask>();

    private MediaUploader() {

    }

    public static MediaUploader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void upload(String filePath, UploadListener observer) {
        upload("000000", filePath, observer);
    }

    public void upload(String requestId, String filePath, UploadListener observer) {
        if (filePath == null) {
            if (observer != null)
                observer.onError("000000", -1,
                        "default error, such as parameter, out of size limitation, invalid file and so on");
            return;
        }
        upload(requestId, new File(filePath), observer);
    }

    /**
     * Does nothing without an observer; a missing, absent or unreadable file is reported through
     * onError rather than thrown.
     */
    public void upload(String requestId, File file, UploadListener observer) {
        if (observer == null)
            return;

        if (file == null || !file.exists() || !file.canRead()) {
            observer.onError("000000", -1,
                    "default error, such as parameter, out of size limitation, invalid file and so on");
            return;
        }

        // An empty key counts as a failed fingerprint and is reported as an error.
        String key = FingerprintCache.getInstance().computeFingerprint(file, requestId);
        if (TextUtils.isEmpty(key)) {
            observer.onError("000000", -1,
                    "default error, such as parameter, out of size limitation, invalid file and so on");
            return;
        }
        String mediaId = FingerprintCache.getInstance().readFingerprint(key);
        // A hit means this fingerprint was uploaded before, so progress is reported as complete
        // and the cached id is returned with no upload; a 2048-byte file gets
        // onProgress(requestId, 2048, 2048, 100).
        if (!TextUtils.isEmpty(mediaId)) {
            int size = (int) file.length();
            observer.onProgress(requestId, size, size, 100);
            observer.onFinished(requestId, mediaId);
            return;
        }

        // Share one running upload between all requests for the same file fingerprint
        SharedUploadTask uploading;
        synchronized (uploadingTasks) {
            uploading = uploadingTasks.get(key);
            // Only the first request for a key creates and starts the task; later ones just attach
            // as observers.
            if (uploading == null) {
                uploading = createTask(key, requestId, file.getAbsolutePath());
                uploadingTasks.put(key, uploading);
                uploading.start();
            }
        }
        uploading.addObserver(observer);
    }

    public UploadCommitter uploadSync(String filePath, UploadListener observer) {
        if (filePath == null) {
            if (observer != null)
                observer.onError("000000", -1,
                        "default error, such as parameter, out of size limitation, invalid file and so on");
            return null;
        }
        return uploadSync(new File(filePath), observer);
    }

    /**
     * No fingerprint lookup or task sharing here: each call starts its own SingleUploadTask and
     * returns its handle.
     */
    public UploadCommitter uploadSync(File file, UploadListener observer) {
        if (observer == null)
            return null;

        if (file == null) {
            observer.onError("000000", -1,
                    "default error, such as parameter, out of size limitation, invalid file and so on");
            return null;
        }

        UploaderExtra extra = buildExtra(file.getAbsolutePath());
        SingleUploadTask task = new SingleUploadTask("000000", extra);
        task.setObserver(observer);
        task.start();
        return task.getHandle();
    }

    private SharedUploadTask createTask(String key, String requestId, String file) {
        UploaderExtra extra;
        // A stored breakpoint record lets an interrupted upload resume with its saved parameters
        // instead of fresh ones.
        String record = FingerprintCache.getInstance().readBreakpoint(key);
        if (TextUtils.isEmpty(record)) {
            extra = buildExtra(file);
        }
        else {
            extra = SharedUploadTask.deserialize(record);
        }

        return new SharedUploadTask(requestId, key, extra, this);
    }

    private UploaderExtra buildExtra(String file) {
        UploaderExtra extra = new UploaderExtra();

        extra.setFilePath(file);
        extra.setToken(token);
        // The MIME type comes from the path's extension and is null when the extension is not
        // known to MimeTypeMap.
        extra.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file)));

        if (MediaIdManager.isTypeSupported(file)) {
            extra.setMediaId(true);
        }

        extra.setHd(true);

        return extra;
    }

    @Override
    public void removeAndPost(String key, Runnable postCommand) {
        synchronized (uploadingTasks) {
            uploadingTasks.remove(key);
        }

        // Observers are notified on the context executor, after the map lock has been released.
        ImContext.getInstance().getExecutor().execute(postCommand);
    }

    /**
     * Holder class, so INSTANCE is created when getInstance first touches it.
     */
    static class SingletonHolder {
        public static MediaUploader INSTANCE = new MediaUploader();

        private SingletonHolder() {
        }
    }
}
