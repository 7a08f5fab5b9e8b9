package com.alibaba.wukong.im;

/**
 * Held by an audio message sent while its recording is still being written: the file streams to
 * the server as it grows, and the app ends the stream here when the recording ends.
 */
public interface AudioStreamController {

    /** The recording is complete: the rest of the file is uploaded and the message is sent. */
    void finish();

    /** The recording is dropped: the upload is closed and the message is not sent. */
    void cancel();
}
