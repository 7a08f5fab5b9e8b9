package com.alibaba.wukong.im;

/**
 * A change of the SDK's own state, as sent to the status listeners.
 */
public class IMStatus {

    public enum StatusType {
        STORAGE_FULL
    }

    public StatusType mStatus;
}
