/*
 * Callback for a transfer's length, progress positions and final success flag.
 */
package com.alibaba.wukong.im;

public interface FileTransferListener {

    void onLengthKnown(long length);

    void onProgress(long position, long length);

    void onFinished(boolean isSuccess);

}
