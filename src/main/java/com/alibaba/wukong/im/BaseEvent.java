/*
 * Base for timed events: the constructor stores a module name and an event name, and records the
 * wall-clock start in milliseconds.
 */
package com.alibaba.wukong.im;

public abstract class BaseEvent {

    public long startTime;

    public String mModuleName;

    public String eventName;

    public BaseEvent(String moduleName, String name) {
        mModuleName = moduleName;
        eventName = name;
        startTime = System.currentTimeMillis();
    }
}
