/*
 * ByteArrayOutputStream whose backing arrays come from ByteArrayPool and go back to it. The
 * constructor borrows at least 256 bytes. Growing borrows a larger array and returns the old one.
 * Close or finalization hands the current array back.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.utils.ByteArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PooledByteArrayOutputStream extends ByteArrayOutputStream {

	/**
	 * Creates a new byte array output stream. The buffer capacity is
	 * initially 256 bytes, though its size increases if necessary.
	 */
	public PooledByteArrayOutputStream() {
		this(256);
	}

	/**
	 * Creates a new byte array output stream, with a buffer capacity of
	 * the specified size in bytes, but at least 256 bytes.
	 *
	 * @param size
	 *            the initial size.
	 */
	public PooledByteArrayOutputStream(int size) {
		buf = ByteArrayPool.getBuf(Math.max(size, 256));
	}

    @Override
    public void close() throws IOException {
    	ByteArrayPool.returnBuf(this.buf);
        // Nulled so this stream no longer refers to an array the pool may hand out elsewhere.
        this.buf = null;
        super.close();
    }
    
    @Override
    protected void finalize() {
    	ByteArrayPool.returnBuf(this.buf);
    }

	/**
	 * Grows to twice the needed size. With count 250 in a 256-byte buffer, writing 10 bytes needs
	 * 260, so a 520-byte array is borrowed and the 250 bytes are copied over.
	 */
	private void ensureCapacity(int extra) {
	    // Grow the buffer when the pending write does not fit.
	    if (count + extra > buf.length) {
	        int newCapacity = count + extra;
	        byte[] newbuf = ByteArrayPool.getBuf(newCapacity * 2);
	        System.arraycopy(buf, 0, newbuf, 0, count);
	        ByteArrayPool.returnBuf(buf);
	        buf = newbuf;
	    }
	}
	
	/**
	 * Capacity is ensured first so the superclass never has to grow the array itself, outside the
	 * pool.
	 */
	@Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        ensureCapacity(len);
        super.write(buffer, offset, len);
    }
    
    @Override
    public synchronized void write(int oneByte) {
        ensureCapacity(1);
        super.write(oneByte);
    }
}
