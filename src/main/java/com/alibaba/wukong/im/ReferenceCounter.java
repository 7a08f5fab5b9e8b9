package com.alibaba.wukong.im;

/**
 * Counts the references to one value shared by several CloseableReferences; the value is
 * released when the last one is closed.
 */
public class ReferenceCounter<T> {

    private T value;
    private int refCount;
    private final Releasable<T> releaser;

    public ReferenceCounter(T value, Releasable<T> releaser) {
        this.value = value;
        this.releaser = releaser;
        this.refCount = 1;
    }

    public synchronized T get() {
        return value;
    }

    public synchronized void increaseRefCount() {
        refCount++;
    }

    public void decreaseRefCount() {
        T released;
        synchronized (this) {
            if (--refCount > 0) {
                return;
            }
            released = value;
            value = null;
        }
        if (released != null && releaser != null) {
            releaser.release(released);
        }
    }
}
