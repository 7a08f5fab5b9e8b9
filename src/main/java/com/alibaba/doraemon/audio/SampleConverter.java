package com.alibaba.doraemon.audio;

/**
 * Turns the recorder's maximal amplitude into the volume value kept in a recording's samples.
 */
public interface SampleConverter {

    int convertTo(int amplitude);
}
