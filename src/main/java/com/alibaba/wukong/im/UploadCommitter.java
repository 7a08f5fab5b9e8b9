/*
 * Holds an Uploader and a listener so the streaming commit can be run later; commit passes 30000
 * and the listener, and does nothing when the uploader is null.
 */
package com.alibaba.wukong.im;

import com.selrovel.protocol.upload.Uploader;

public class UploadCommitter {

    private Uploader uploader = null;
    private Uploader.OnFileUploadListener listener = null;

    public UploadCommitter(Uploader uploader, Uploader.OnFileUploadListener listener) {
        this.uploader = uploader;
        this.listener = listener;
    }

    public void commit() {
        if (uploader != null) {
            uploader.commitStreaming(30000, listener);
        }
    }
}
