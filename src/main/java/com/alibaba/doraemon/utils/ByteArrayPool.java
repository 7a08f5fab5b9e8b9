package com.alibaba.doraemon.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps returned byte arrays for reuse, up to 256 KB in all; a request is served by the smallest
 * kept array that is large enough, or with larger set to false, by one of exactly that length.
 */
public class ByteArrayPool {

    private static final int MAX_POOL_BYTES = 256 * 1024;

    private static final List<byte[]> sBuffers = new ArrayList<byte[]>();

    private static int sPoolBytes = 0;

    public static byte[] getBuf(int len) {
        return getBuf(len, true);
    }

    public static synchronized byte[] getBuf(int len, boolean larger) {
        byte[] best = null;
        for (byte[] buf : sBuffers) {
            if ((larger ? buf.length >= len : buf.length == len) && (best == null || buf.length < best.length)) {
                best = buf;
            }
        }
        if (best == null) {
            return new byte[len];
        }
        sBuffers.remove(best);
        sPoolBytes -= best.length;
        return best;
    }

    public static synchronized void returnBuf(byte[] buf) {
        if (buf == null || buf.length > MAX_POOL_BYTES) {
            return;
        }
        for (byte[] kept : sBuffers) {
            if (kept == buf) {
                return;
            }
        }
        sBuffers.add(buf);
        sPoolBytes += buf.length;
        while (sPoolBytes > MAX_POOL_BYTES) {
            sPoolBytes -= sBuffers.remove(0).length;
        }
    }
}
