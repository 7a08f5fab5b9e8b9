/*
 * Wraps a value in a counted handle that shares one ReferenceCounter with its copies. Each handle
 * counts once on the counter, and close gives that count back exactly once. copy and clone make a
 * further handle on the same counter, but only while this handle is still open. A handle that is
 * garbage collected without being closed logs a warning and closes itself in finalize.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.utils.Preconditions;

import java.io.Closeable;
import java.io.IOException;

public final class CloseableReference<T> implements Closeable, Cloneable {

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy, so a clone shares the same counter and value instead of duplicating
        // them. It fails the same state check as copy once this handle is closed.
        return this.copy();
    }

    private static Class<CloseableReference> TAG = CloseableReference.class;
    /**
     * Closes a Closeable through CloseableUtils.close with true and swallows any IOException, so
     * releasing never throws.
     */
    private static final Releasable<Closeable> releaser = new Releasable<Closeable>() {
        @Override
        public void release(Closeable value) {
            try {
                CloseableUtils.close(value, true);
            } catch (IOException ioe) {
                // ignore
            }
        }
    };
    private final ReferenceCounter<T> sharedReference;
    /**
     * Guarded by this object's lock; once true it never goes back, which makes close idempotent
     * per handle.
     */
    private boolean closed = false;

    /**
     * Used only by copy: the counter already exists, so this constructor increments it for the new
     * handle.
     */
    private CloseableReference(ReferenceCounter<T> sharedReference) {
        this.sharedReference = Preconditions.checkNotNull(sharedReference);
        sharedReference.increaseRefCount();
    }

    /**
     * Builds a fresh counter from the value and releaser; unlike the copy constructor it does not
     * call increaseRefCount here.
     */
    private CloseableReference(T t, Releasable<T> resourceReleaser) {
        this.sharedReference = new ReferenceCounter<T>(t, resourceReleaser);
    }

    /**
     * A null value yields a null handle rather than an exception, so callers should test with
     * isValidReference.
     */
    public static <T> CloseableReference<T> of(T t, Releasable<T> resourceReleaser) {
        if (t == null) {
            return null;
        }
        return new CloseableReference<T>(t, resourceReleaser);
    }

    public static boolean isValidReference(CloseableReference<?> ref) {
        return ref != null && ref.isValid();
    }

    public static void closeQuietly(CloseableReference<?> ref) {
        if (ref != null) {
            ref.close();
        }
    }

    @Override
    public void close() {
        // Only the flag flip is locked; the decrement runs outside the lock, and the flag ensures
        // that two racing close calls decrement only once.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        sharedReference.decreaseRefCount();
    }

    /**
     * Throws through checkState after close, so a closed handle never hands out the shared value.
     */
    public synchronized T get() {
        Preconditions.checkState(!closed);
        return sharedReference.get();
    }

    public synchronized CloseableReference<T> copy() {
        Preconditions.checkState(isValid());
        return new CloseableReference<T>(sharedReference);
    }

    public synchronized boolean isValid() {
        return !closed;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            synchronized (this) {
                if (closed) {
                    return;
                }
            }
            Logger.warn(TAG, "Finalized without closing: %x %x (type = %s)",
                      System.identityHashCode(this), System.identityHashCode(sharedReference),
                      sharedReference.get().getClass().getSimpleName());

            close();
        } finally {
            super.finalize();
        }
    }

}
