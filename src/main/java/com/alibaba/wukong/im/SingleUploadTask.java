/*
 * Runs one upload for one listener, with no fingerprint cache or resume records. start passes the
 * shared callback object to Uploader.uploadFile and wraps the returned Uploader, together with
 * that callback, in an UploadCommitter, which getHandle exposes. Events that arrive before
 * setObserver are dropped, because each callback checks for a null observer.
 */
package com.alibaba.wukong.im;

import com.selrovel.protocol.upload.ErrorMsg;
import com.selrovel.protocol.upload.Uploader;
import com.selrovel.protocol.upload.UploaderExtra;

import java.util.Map;

class SingleUploadTask extends BaseUploadTask {
    private UploadListener observer = null;
    private UploadCommitter handle = null;

    private final Uploader.OnFileUploadListener uploadListener = new Uploader.OnFileUploadListener() {
        // Last reported percentage; only increases are forwarded.
        int progress = 0;

        @Override
        public void onSuccess(Map<String, String> resMapping) {
            final String mediaId;
            if (resMapping.containsKey("up-hd")) {
                mediaId = resMapping.get("up-hd");
            } else {
                mediaId = resMapping.get("up-uri");
            }

            if (observer != null)
                observer.onFinished(requestId, mediaId);
        }

        @Override
        public void onFailed(UploaderExtra extra, ErrorMsg.EStatus errorStatus) {
            if (observer != null)
                observer.onError(requestId, errorStatus == null ? -1 : errorStatus.code(),
                        errorStatus == null ? "default error, such as parameter, out of size limitation, invalid file and so on"
                                : errorStatus.reason());
        }

        @Override
        public void onUploadProcess(UploaderExtra extra, int total, int offset) {
            // For example, total 300 and offset 100 give 33; a later offset of 101 still gives 33
            // and is not forwarded.
            int tmp = (int) (offset * 100L / total);
            if (tmp > progress) {
                progress = tmp;

                if (observer != null)
                    observer.onProgress(requestId, total, offset, progress);
            }
        }
    };

    public SingleUploadTask(String requestID, UploaderExtra extra) {
        super(requestID, extra);
    }

    public void start() {
        Uploader mUploader = Uploader.uploadFile("lws://lws.selrovel.com", 30000, true, extra,
                uploadListener);
        // getHandle returns null until start has run.
        handle = new UploadCommitter(mUploader, uploadListener);
    }

    public void setObserver(UploadListener observer) {
        this.observer = observer;
    }

    public UploadCommitter getHandle() {
        return handle;
    }
}
