/*
 * One upload that many listeners can watch, used by MediaUploader for every request sharing a
 * fingerprint key. start hands the stored parameters to Uploader.uploadFile. Progress callbacks go
 * straight to observers and save a breakpoint record. Success and failure first unregister the
 * task through UploadChannel.removeAndPost, then notify observers in a posted Runnable. On success
 * the media id is stored as the key's fingerprint and the breakpoint is dropped; on failure a
 * breakpoint is written so a later request can resume.
 */
package com.alibaba.wukong.im;

import com.selrovel.protocol.upload.ErrorMsg;
import com.selrovel.protocol.upload.Uploader;
import com.selrovel.protocol.upload.UploaderExtra;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class SharedUploadTask extends BaseUploadTask {
    private final String mKey;
    private final UploadChannel channel;
    /**
     * Listeners for the outcome; as a HashSet, a listener added twice is notified once, and the
     * set is cleared after the final notification.
     */
    private final Set<UploadListener> observers = new HashSet<UploadListener>();

    public SharedUploadTask(String requestID, String key, UploaderExtra extra, UploadChannel channel) {
        super(requestID, extra);
        this.mKey = key;
        this.channel = channel;
    }

    public void addObserver(UploadListener observer) {
        observers.add(observer);
    }

    public void start() {
        Uploader.uploadFile("lws://lws.selrovel.com", 30000, false, extra,
                new Uploader.OnFileUploadListener() {
                    // Last reported percentage, so observers only hear strictly increasing values.
                    int progress = 0;

                    @Override
                    public void onSuccess(Map<String, String> resMapping) {
                        final String mediaId;
                        // Prefers the up-hd value and falls back to up-uri when the response has
                        // no up-hd entry.
                        if (resMapping.containsKey("up-hd")) {
                            mediaId = resMapping.get("up-hd");
                        } else {
                            mediaId = resMapping.get("up-uri");
                        }
                        // The id is cached before unregistering, so later requests for this key
                        // finish from the cache.
                        FingerprintCache.getInstance().writeFingerprint(mKey, mediaId);
                        FingerprintCache.getInstance().removeBreakpoint(mKey);

                        channel.removeAndPost(mKey, new Runnable() {
                            @Override
                            public void run() {
                                for (UploadListener listener : observers) {
                                    if (listener != null) {
                                        listener.onFinished(requestId, mediaId);
                                    }
                                }

                                observers.clear();
                            }
                        });
                    }

                    @Override
                    public void onUploadProcess(UploaderExtra extra, int total, int offset) {
                        // Widened to long before multiplying so large offsets don't overflow; for
                        // example, total 400 and offset 150 give 37.
                        int tmp = (int) ((long) offset * 100 / total);
                        if (tmp > progress) {
                            progress = tmp;

                            // Save the breakpoint so an interrupted upload can resume
                            if (total > offset && hasFilePath(extra)) {
                                String status = BaseUploadTask.serialize(extra);
                                FingerprintCache.getInstance().writeBreakpoint(mKey, status);
                            }

                            for (UploadListener listener : observers) {
                                if (listener != null) {
                                    listener.onProgress(requestId, total, offset, progress);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailed(final UploaderExtra extra, final ErrorMsg.EStatus msg) {
                        channel.removeAndPost(mKey, new Runnable() {
                            @Override
                            public void run() {
                                for (UploadListener listener : observers) {
                                    if (listener != null) {
                                        listener.onError(requestId, msg == null ? -1 : msg.code(),
                                                msg == null ? "default error, such as parameter, out of size limitation, invalid file and so on"
                                                        : msg.reason());
                                    }
                                }

                                observers.clear();
                            }
                        });

                        if (hasFilePath(extra)) {
                            // The saved record takes its media-id flag from the task's own
                            // parameters rather than from the extra the uploader passed back.
                            if (SharedUploadTask.this.extra != null) {
                                extra.setMediaId(SharedUploadTask.this.extra.isMediaId());
                            }
                            String status = BaseUploadTask.serialize(extra);
                            FingerprintCache.getInstance().writeBreakpoint(mKey, status);
                        }
                    }
                });
    }

    /**
     * Lets the owner drop the task from its registry and then run the final notification;
     * MediaUploader implements it.
     */
    public interface UploadChannel {
        void removeAndPost(String key, Runnable postCommand);
    }
}
