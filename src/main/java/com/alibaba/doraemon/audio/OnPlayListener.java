package com.alibaba.doraemon.audio;

/**
 * Events of playing one url: states (1 prepared, 2 stopped, 3 paused, 5 resumed, 6 completed),
 * errors (1 IO, 2 internal, 3 player, 4 download, 5 file missing), progress in milliseconds and,
 * for a remote url, the start and end of its download.
 */
public interface OnPlayListener {

    void onPlayStateListener(String url, int state);

    void onPlayErrorListener(String url, int errorCode, String errorMsg);

    void onProgressListener(String url, int currentPosition, int duration);

    void onRequestStart(String url);

    void onRequestFinsh(String url, int length);
}
