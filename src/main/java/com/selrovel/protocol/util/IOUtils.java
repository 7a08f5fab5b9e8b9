/*
 * Byte helpers for the protocol code: GZIP-compress a buffer, drain an InputStream into a byte
 * array, and close a Closeable while swallowing its IOException.
 */
package com.selrovel.protocol.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

public class IOUtils {

    /** GZIP 压缩，与帧头 zip:true 对应 */
    public static byte[] zip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(out);
        zip.write(data);
        // Closing finishes the GZIP stream and writes its trailer into out; reading out before
        // this would give an incomplete archive.
        zip.close();
        return out.toByteArray();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
                //ignore
            }
        }
    }

    /**
     * Reads 4096-byte chunks until read returns -1; the stream stays open for the caller to close.
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
