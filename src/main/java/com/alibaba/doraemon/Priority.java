package com.alibaba.doraemon;

/**
 * Priority of a task or request; a later constant runs first.
 */
public enum Priority {
    LOW,
    NORMAL,
    HIGH
}
