/*
 * Keeps a ReentrantLock and a count of holders and waiters per key, both updated under the
 * instance monitor. lock counts the caller, then blocks outside the monitor. unlock removes both
 * entries when the count reaches zero, so the maps hold only keys in use.
 */
package com.alibaba.doraemon.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock per key: threads working on the same key wait for each other.
 */
public class KeyLock<K> {

    private final Map<K, ReentrantLock> mLocks = new HashMap<K, ReentrantLock>();

    private final Map<K, Integer> mUsers = new HashMap<K, Integer>();

    public void lock(K key) {
        ReentrantLock lock;
        synchronized (this) {
            lock = mLocks.get(key);
            if (lock == null) {
                lock = new ReentrantLock();
                mLocks.put(key, lock);
            }
            Integer users = mUsers.get(key);
            mUsers.put(key, users == null ? 1 : users + 1);
        }
        // Blocks outside synchronized(this), so waiting on one key never stalls other keys. The
        // count taken above keeps this lock in the map while the thread waits.
        lock.lock();
    }

    public void unlock(K key) {
        synchronized (this) {
            ReentrantLock lock = mLocks.get(key);
            // A call from a thread that does not hold the key's lock does nothing and leaves the
            // count unchanged.
            if (lock == null || !lock.isHeldByCurrentThread()) {
                return;
            }
            lock.unlock();
            int users = mUsers.get(key) - 1;
            if (users == 0) {
                mUsers.remove(key);
                mLocks.remove(key);
            } else {
                mUsers.put(key, users);
            }
        }
    }
}
