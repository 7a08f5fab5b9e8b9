/*
 * Limits reads from a wrapped stream to a fixed number of bytes. Every read is clipped to the
 * bytes left, and the count drops by the bytes actually read or skipped; once it reaches zero,
 * reads report end of stream. Closing still closes the wrapped stream, and mark is reported as
 * unsupported because the count cannot be rewound.
 */
package com.alibaba.wukong.auth;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that ends after the given number of bytes of the stream under it, so that a
 * MessageReader reads one body and no further.
 */
public class LengthLimitedInput extends FilterInputStream {

    private int remaining;

    public LengthLimitedInput(InputStream in, int length) {
        super(in);
        this.remaining = length;
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int b = in.read();
        // Only a real byte uses up the count; an end of stream from the wrapped stream leaves it
        // unchanged.
        if (b >= 0) {
            remaining--;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        // Example: with 10 bytes left and len 64, only 10 bytes are requested; a short read of 4
        // leaves 6.
        int n = in.read(b, off, Math.min(len, remaining));
        if (n > 0) {
            remaining -= n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes also use up the count; the cast loses nothing because skip returns at most
        // the number of bytes requested.
        long skipped = in.skip(Math.min(n, remaining));
        remaining -= (int) skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException {
        // Never reports more than the bytes left, even when the wrapped stream holds more.
        return Math.min(in.available(), remaining);
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
