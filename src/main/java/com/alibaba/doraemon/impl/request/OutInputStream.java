/*
 * Wraps an InputStream together with its expected length and forwards every stream operation to
 * it. Static factories build instances from a byte array, from any stream, from a local file or
 * from a disk cache entry, and return null for empty input or a source that cannot be opened.
 * toBytes marks the stream, copies it all through a pooled buffer and resets it, so the content
 * can be read again afterwards. The file and cache subclasses implement reset by reopening their
 * source, so toBytes works on them without relying on mark.
 */
package com.alibaba.doraemon.impl.request;

import android.text.TextUtils;

import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.utils.ByteArrayPool;
import com.alibaba.wukong.im.DiskLruCache;
import com.alibaba.wukong.im.PooledByteArrayOutputStream;
import com.alibaba.wukong.im.RequestQueue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class OutInputStream extends RequestInputStream implements Cloneable {
    /**
     * Size of the pooled scratch buffer toBytes reads into, and of the BufferedInputStream placed
     * over file and disk cache streams.
     */
    public static final int MAX_BUFFER_STREAM_SIZE = 1024;
    public final static int MaxBufferedSize = 8192;
    /**
     * Target of all read, mark, reset, skip and close calls; it stays null when a subclass fails
     * to open its source, and the factories return null in that case.
     */
    protected InputStream mInputStream = null;
    /**
     * Expected total byte count; it sets the initial size of the output buffer in toBytes and its
     * mark limit, and length() reports it.
     */
    protected int mLength;

    protected OutInputStream() {
        this(null, 0);
    }

    protected OutInputStream(InputStream stream, int length) {
        mInputStream = stream;
        mLength = length;
    }

    /**
     * Reads the whole stream and resets it afterwards.
     *
     * @return content as bytes
     */
    @Override
    public byte[] toBytes() {
        byte[] ret = null;
        PooledByteArrayOutputStream pbaos = new PooledByteArrayOutputStream(mLength);
        byte[] tmpBuffer = null;
        try {
            // The limit is one past the expected length so the mark still holds after every byte
            // has been read; for a 100-byte stream it covers 101 bytes and reset returns to the
            // start.
            mark(mLength + 1);
            // Borrowed from the pool and handed back in the finally block even when reading fails.
            tmpBuffer = ByteArrayPool.getBuf(MAX_BUFFER_STREAM_SIZE);
            int readCount ;
            while ((readCount = read(tmpBuffer)) != -1) {
                pbaos.write(tmpBuffer, 0, readCount);
            }
            // Left null if a read throws, so callers get null rather than partial content.
            ret = pbaos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ByteArrayPool.returnBuf(tmpBuffer);
            try {
                // Rewinds so the stream can be read again after toBytes; the subclasses reopen
                // their source here instead.
                reset();
                pbaos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static OutInputStream fromBytes(byte[] bytes) {
        OutInputStream ret = null;
        // A null or empty array gives null, not an empty stream.
        if (bytes != null && bytes.length > 0) {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ret = new OutInputStream(bis, bytes.length);
        }
        return ret;
    }

    public static OutInputStream fromInputStream(InputStream stream, long length) {
        OutInputStream ret = null;
        if (stream != null) {
            // toBytes needs mark and reset, so a stream without mark support is wrapped in a
            // BufferedInputStream whose buffer holds the whole length; a length of zero or less
            // makes that constructor throw IllegalArgumentException.
            if (!stream.markSupported()) {
                BufferedInputStream bis = new BufferedInputStream(stream, (int) length);
                ret = new OutInputStream(bis, (int) length);
            } else {
                ret = new OutInputStream(stream, (int) length);
            }
        }
        return ret;
    }

    public static OutInputStream fromDiskLruCache(String name) {
        OutInputStream ret = null;
        // An empty name gives null, and so does a key the disk cache has no entry for, since the
        // stream is then left unopened.
        if (!TextUtils.isEmpty(name)) {
            ret = new DiskCacheInputStream(name);
            if (ret.mInputStream == null) {
                ret = null;
            }
        }
        return ret;
    }

    public static OutInputStream fromLocalFile(String name) {
        OutInputStream ret = null;
        if (!TextUtils.isEmpty(name)) {
            File file = new File(name);
            // A missing file gives null, as does a file that fails to open.
            if (file.exists()) {
                ret = new LocalFileInputStream(file);
                if (ret.mInputStream == null) {
                    ret = null;
                }
            }
        }
        return ret;
    }

    @Override
    public int length() {
        return mLength;
    }

    @Override
    public int read() throws IOException {
        return mInputStream.read();
    }

    @Override
    public int available() throws IOException {
        return mInputStream.available();
    }

    @Override
    public void close() throws IOException {
        mInputStream.close();
    }

    @Override
    public void mark(int readlimit) {
        mInputStream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return mInputStream.markSupported();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return mInputStream.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        return mInputStream.read(buffer, byteOffset, byteCount);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    synchronized public void reset() throws IOException {
        mInputStream.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return mInputStream.skip(byteCount);
    }

    /**
     * Reads a local file through a buffered FileInputStream; reset reopens the file from the start
     * instead of using mark, so it works however much has been read.
     */
    static class LocalFileInputStream extends OutInputStream implements Cloneable {
        private final File file;
        private FileInputStream fileStream;

        public LocalFileInputStream(File file) {
            this.file = file;
            fileStream = null;
            try {
                // Open failures are only printed, which leaves mInputStream null so fromLocalFile
                // can detect them.
                open();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        synchronized public void reset() throws IOException {
            // Reopening also refreshes mLength if the file size has changed since the last open.
            open();
        }

        @Override
        public void close() throws IOException {
            mInputStream.close();
            // Closing the buffered stream already closes fileStream, and a second close on a
            // FileInputStream has no effect.
            fileStream.close();
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            InputStream inStream = null;
            try {
                inStream = new BufferedInputStream(new FileInputStream(file), MAX_BUFFER_STREAM_SIZE);
            } catch (FileNotFoundException e) {
                ;
            }
            return inStream;
        }

        private void open() throws IOException {
            // Closes the previous streams first so repeated resets do not keep old file handles
            // open.
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
                mLength = 0;
            }
            if (fileStream != null) {
                fileStream.close();
            }
            mLength = (int) file.length();
            fileStream = new FileInputStream(file);
            mInputStream = new BufferedInputStream(fileStream, MAX_BUFFER_STREAM_SIZE);
        }
    }

    /**
     * Streams entry index 0 of the disk cache held by RequestQueue under the given key; reset
     * loads a new snapshot instead of using mark.
     */
    static class DiskCacheInputStream extends OutInputStream implements Cloneable {
        private final String name;

        public DiskCacheInputStream(String name) {
            super();
            this.name = name;
            try {
                // Load failures are only printed, which leaves mInputStream null so
                // fromDiskLruCache returns null.
                load();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        synchronized public void reset() throws IOException {
            load();
        }

        /**
         * Returns a new buffered stream over a fresh snapshot of the same entry, or null if the
         * cache or the entry is absent.
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            InputStream inStream = null;
            DiskLruCache cache = RequestQueue.getInstance(null).getDiskCache();
            if (cache != null) {
                try {
                    DiskLruCache.Snapshot snapshot = cache.get(name);
                    if (snapshot != null) {
                        inStream = new BufferedInputStream(snapshot.getInputStream(0), MAX_BUFFER_STREAM_SIZE);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return inStream;
        }

        private void load() throws IOException {
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
                mLength = 0;
            }
            // If there is no cache or no entry for the key, mInputStream stays null and mLength
            // stays zero.
            DiskLruCache cache = RequestQueue.getInstance(null).getDiskCache();
            if (cache != null) {
                DiskLruCache.Snapshot snapshot = cache.get(name);
                if (snapshot != null) {
                    mLength = (int) snapshot.getLength(0);
                    mInputStream = new BufferedInputStream(snapshot.getInputStream(0), MAX_BUFFER_STREAM_SIZE);
                }
            }
        }
    }
}
