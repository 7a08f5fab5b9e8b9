package com.alibaba.wukong.im;

/**
 * Marks an object that watches the events of the EVENTBUTLER artifact.
 */
public interface EventMonitor {
}
