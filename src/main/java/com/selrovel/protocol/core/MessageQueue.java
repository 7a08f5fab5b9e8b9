/*
 * Queue of outgoing messages shared by producer and sender threads under one lock. poll hands out
 * the oldest message allowed to go now, holding back those that need authentication until
 * markAuthed; responses, NO_AUTH messages, the "/!" URI and the configured no-auth URIs pass
 * earlier. signal makes every waiting poll return null once it finds nothing, so a sender can be
 * released without a message.
 */
package com.selrovel.protocol.core;

import com.selrovel.protocol.attribute.Attributes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 待发送消息队列：连接认证之前，只放出无需认证的消息
 */
public class MessageQueue {

    public static final Message2 EMPTY = new Message2<Integer, Void>(0) {
    };

    private final LinkedList<Message2> messages = new LinkedList<Message2>();
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition changed = lock.newCondition();
    /**
     * volatile because markAuthed and resetAuth write it without taking the lock.
     */
    private volatile boolean authed = false;
    private long signals = 0;
    private List<String> noAuthUris = new ArrayList<String>();
    private String vhost;

    public void put(Message2 message) {
        lock.lock();
        try {
            messages.add(message);
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * @param timeout -1 一直等到有消息或 signal，0 不等待，其它为最多等待的毫秒数
     * @return 可发送的消息，没有时为 null
     */
    public Message2 poll(long timeout) throws InterruptedException {
        lock.lock();
        try {
            // Snapshot, so only a signal after this call began ends the wait.
            long signalled = signals;
            long nanos = TimeUnit.MILLISECONDS.toNanos(timeout);
            while (true) {
                // Takes the first sendable message, so a held-back one does not block later ones
                // that may go.
                Iterator<Message2> it = messages.iterator();
                while (it.hasNext()) {
                    Message2 message = it.next();
                    if (authed || !needsAuth(message)) {
                        it.remove();
                        return message;
                    }
                }
                // Example: timeout 0 with only held-back messages returns null at once.
                if (timeout == 0 || signalled != signals) {
                    return null;
                }
                if (timeout < 0) {
                    changed.await();
                } else {
                    if (nanos <= 0) {
                        return null;
                    }
                    // awaitNanos returns the time left, so wakeups by put for held-back messages
                    // do not extend the limit.
                    nanos = changed.awaitNanos(nanos);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public boolean remove(Message2 message) {
        lock.lock();
        try {
            return messages.remove(message);
        } finally {
            lock.unlock();
        }
    }

    public boolean isEmpty() {
        lock.lock();
        try {
            return messages.isEmpty();
        } finally {
            lock.unlock();
        }
    }

    public void clear() {
        lock.lock();
        try {
            messages.clear();
        } finally {
            lock.unlock();
        }
    }

    /** 唤醒所有等待中的 poll */
    public void signal() {
        lock.lock();
        try {
            signals++;
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public void markAuthed() {
        // Set before signal, so woken polls rescan and now release held messages, or return null
        // if none is left.
        authed = true;
        signal();
    }

    public void resetAuth() {
        authed = false;
    }

    public boolean needsAuth(Message2 message) {
        if (message instanceof Response || message.booleanAttr(Attributes.NO_AUTH)) {
            return false;
        }
        String uri = String.valueOf(message.startLine());
        return !"/!".equals(uri) && !noAuthUris.contains(uri);
    }

    public void setNoAuthUris(List<String> uris) {
        // Copied, so later changes to the caller's list are not seen; null empties it.
        noAuthUris = uris == null ? new ArrayList<String>() : new ArrayList<String>(uris);
    }

    public void setVhost(String vhost) {
        this.vhost = vhost;
    }
}
