package com.alibaba.doraemon.image;

import android.view.View;

/**
 * Events of the image pipeline: errors (-1 out of memory, -2 download failed, -3 decode failed,
 * -4 HTTP 401), download progress, process states (2 started, 3 done, 4 bitmap allocated,
 * 5 bitmap released, 6 bytes filled, 7 bytes released) and memory overflow with the activities
 * that still hold images.
 */
public interface ImageEventListener {

    void onError(int errorCode, String errorDescription, String url, View view);

    void onDownloadProgressListener(View view, int percent, String url);

    void onImageProcessListener(int state, View view, String url, long size);

    void onMemoryOverflow(long maxSize, long curSize, String[] leakActivities);
}
