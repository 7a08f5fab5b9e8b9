package com.alibaba.doraemon.audio;

import java.util.List;

/**
 * Events of one recording: its start with the file path, the latest volume samples while it runs,
 * its end with all samples and the duration, or an error (1 IO, 3 runtime).
 */
public interface OnRecordListener {

    void onRecordStart(String path);

    void notifySampleResult(long duration, List<Integer> samples);

    void onRecordCompleted(String path, List<Integer> samples, long duration);

    void onRecordErrorListener(int errorCode, String errorMsg);
}
