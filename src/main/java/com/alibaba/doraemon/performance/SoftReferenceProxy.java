/*
 * Caches one object per thread behind a SoftReference, so the garbage collector may drop it when
 * memory runs low. get returns the cached object after passing it through the Creator's validate
 * hook, and calls create when nothing is cached or the reference has been cleared. Without a
 * Creator nothing is ever cached and get always returns null.
 */
package com.alibaba.doraemon.performance;

import java.lang.ref.SoftReference;

public class SoftReferenceProxy<T> {
    private ThreadLocal<SoftReference<T>> mTLReference = new ThreadLocal<SoftReference<T>>();
    private Creator<T> mCreator = null;

    public void setCreator(Creator creator) {
        mCreator = creator;
    }

    public T get() {
        T ret = null;
        SoftReference<T> reference = mTLReference.get();
        if (reference != null) {
            ret = reference.get();
        }
        if (ret != null) {
            if (mCreator != null) {
                // A non-null result from validate replaces the cached object for this thread; null
                // keeps the current one.
                T check = mCreator.validate(ret);
                if (check != null) {
                    mTLReference.remove();
                    mTLReference.set(new SoftReference<T>(check));
                    ret = check;
                }
            }
        } else {
            ret = create();
            // A null from create is not cached, so the next get tries to create again.
            if (ret != null) {
                mTLReference.set(new SoftReference<T>(ret));
            }
        }
        return ret;
    }

    private T create() {
        T ret = null;
        if (mCreator != null) {
            ret = mCreator.create();
        }
        return ret;
    }

    public static interface Creator<T> {
        T create();

        T validate(T object);
    }
}
