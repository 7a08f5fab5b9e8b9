/*
 * Presents an image as an ImageInputStream backed either by a RequestInputStream or by an
 * in-memory byte array, depending on which constructor ran. Each stream call goes to whichever
 * source is set, checking the request stream first. With neither source set, reads, skips and
 * counts yield 0. Whole-array access goes through read2Bytes, and isTooLarge2Bytes treats a null
 * toBytes result as too large.
 */
package com.alibaba.doraemon.impl.image;

import com.alibaba.doraemon.image.ImageInputStream;
import com.alibaba.doraemon.request.RequestInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ImageInputStreamImpl extends ImageInputStream {
    private RequestInputStream mRequestInputStream;

    private ByteArrayInputStream mByteArrayInputStream;

    private byte[] mData;

    /**
     * Leaves the array fields null, so every operation goes to the request stream.
     */
    public ImageInputStreamImpl(RequestInputStream stream) {
        mRequestInputStream = stream;
    }

    /**
     * Keeps the caller's array itself, not a copy, plus a stream over it for incremental reads.
     */
    public ImageInputStreamImpl(byte[] datas) {
        mData = datas;
        mByteArrayInputStream = new ByteArrayInputStream(datas);
    }

    @Override
    public boolean isTooLarge2Bytes() {
        boolean ret = false;

        if (mRequestInputStream != null) {
            byte[] data = mRequestInputStream.toBytes();
            if (data == null) {
                ret = true;
            }
        }

        return ret;
    }

    @Override
    public byte[] read2Bytes() {
        byte[] data = null;

        if (mData != null) {
            data = mData;
        } else if (mRequestInputStream != null) {
            data = mRequestInputStream.toBytes();
            if (data == null) {
                data = null;
            }
        }

        return data;
    }

    @Override
    public int length() {
        int length = 0;

        if (mData != null) {
            length = mData.length;
        } else if (mRequestInputStream != null) {
            length = mRequestInputStream.length();
        }

        return length;
    }

    @Override
    public int available() throws IOException {
        int bytes = 0;

        if (mRequestInputStream != null) {
            bytes = mRequestInputStream.available();
        } else if (mByteArrayInputStream != null) {
            bytes = mByteArrayInputStream.available();
        }

        return bytes;
    }

    @Override
    public void close() throws IOException {
        if (mRequestInputStream != null) {
            mRequestInputStream.close();
        }
        if (mByteArrayInputStream != null) {
            mByteArrayInputStream.close();
        }
    }

    @Override
    public void mark(int readlimit) {
        if (mRequestInputStream != null) {
            mRequestInputStream.mark(readlimit);
        }
        if (mByteArrayInputStream != null) {
            mByteArrayInputStream.mark(readlimit);
        }
    }

    @Override
    public boolean markSupported() {
        boolean ret = false;

        if (mRequestInputStream != null) {
            ret = mRequestInputStream.markSupported();
        } else if (mByteArrayInputStream != null) {
            ret = mByteArrayInputStream.markSupported();
        }

        return ret;
    }

    @Override
    public int read() throws IOException {
        int ret = 0;

        if (mRequestInputStream != null) {
            ret = mRequestInputStream.read();
        } else if (mByteArrayInputStream != null) {
            ret = mByteArrayInputStream.read();
        }

        return ret;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int ret = 0;

        if (mRequestInputStream != null) {
            ret = mRequestInputStream.read(buffer);
        } else if (mByteArrayInputStream != null) {
            ret = mByteArrayInputStream.read(buffer);
        }

        return ret;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int ret = 0;
        if (mRequestInputStream != null) {
            ret = mRequestInputStream.read(buffer, byteOffset, byteCount);
        } else if (mByteArrayInputStream != null) {
            ret = mByteArrayInputStream.read(buffer, byteOffset, byteCount);
        }

        return ret;
    }

    @Override
    public synchronized void reset() throws IOException {
        if (mRequestInputStream != null) {
            mRequestInputStream.reset();
        }
        if (mByteArrayInputStream != null) {
            mByteArrayInputStream.reset();
        }
    }

    @Override
    public long skip(long byteCount) throws IOException {
        long ret = 0;
        if (mRequestInputStream != null) {
            ret = mRequestInputStream.skip(byteCount);
        } else if (mByteArrayInputStream != null) {
            ret = mByteArrayInputStream.skip(byteCount);
        }

        return ret;
    }
}
