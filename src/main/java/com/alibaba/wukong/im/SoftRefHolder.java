/*
 * Holds one value through soft references, so the garbage collector may reclaim it under memory
 * pressure. set replaces all three references with new ones to the same object, get reads only
 * firstRef, and clear empties and drops all three. get returns null before set, after clear, or
 * once the object is reclaimed.
 */
package com.alibaba.wukong.im;

import java.lang.ref.SoftReference;

public class SoftRefHolder<T> {

    SoftReference<T> firstRef = null;

    SoftReference<T> secondRef = null;

    SoftReference<T> thirdRef = null;

    /**
     * set value
     */
    public void set(T hardReference) {
        this.firstRef = new SoftReference<T>(hardReference);
        this.secondRef = new SoftReference<T>(hardReference);
        this.thirdRef = new SoftReference<T>(hardReference);
    }

    /**
     * get value
     */
    public T get() {
        return firstRef == null ? null : firstRef.get();
    }

    /**
     * clear value
     */
    public void clear() {
        if (firstRef != null) {
            firstRef.clear();
            firstRef = null;
        }

        if (secondRef != null) {
            secondRef.clear();
            secondRef = null;
        }

        if (thirdRef != null) {
            thirdRef.clear();
            thirdRef = null;
        }
    }
}
