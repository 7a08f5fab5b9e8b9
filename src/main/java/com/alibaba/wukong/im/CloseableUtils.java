/*
 * Closes a Closeable that may be null, and either passes an IOException on to the caller or
 * swallows it, as the flag says.
 */
package com.alibaba.wukong.im;

import java.io.Closeable;
import java.io.IOException;

public final class CloseableUtils {

    private CloseableUtils() {
    }

    public static void close(Closeable closeable, boolean swallowIOException) throws IOException {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            if (!swallowIOException) {
                throw e;
            }
        }
    }
}
