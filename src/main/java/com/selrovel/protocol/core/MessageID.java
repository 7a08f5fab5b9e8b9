/*
 * Identifies a message by a generated string id plus a sequence number that increment raises.
 */
package com.selrovel.protocol.core;

import com.selrovel.protocol.util.DeviceInfo;

import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageID {
    static Random RANDOM = new Random();
    /**
     * Shared by all threads; getAndIncrement gives each generated id its own counter value,
     * starting at 1.
     */
    static AtomicInteger SEQ_SEED = new AtomicInteger(1);
    String id;
    int seq;

    public MessageID(String id, int seq) {
        this.id = id;
        this.seq = seq;
    }

    public static MessageID newMid() {
        return new MessageID(genMid(), 0);
    }

    public String getId() {
        return id;
    }

    public int getSeq() {
        return seq;
    }

    public int increment() {
        // Pre-increment: on an id from newMid, which starts at 0, the first call returns 1.
        return ++seq;
    }

    @Override
    public String toString() {
        return id + " " + seq;
    }

    public static String genMid() {
        return _genMid();
    }

    private static String _genMid() {
        // The four-byte buffer starts with two random bytes, followed by the counter bytes from
        // DeviceInfo.intToBytes.
        byte[] s = new byte[2];
        RANDOM.nextBytes(s);

        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.put(s);
        buffer.put(DeviceInfo.intToBytes(SEQ_SEED.getAndIncrement()));

        return DeviceInfo.bytesToString(buffer.array());
    }
}
