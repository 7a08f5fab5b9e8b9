/*
 * Wraps another input stream so reading can stop once the owning HttpRequest is canceled. Every
 * read first checks the request; if it is canceled, the read closes the wrapped stream and returns
 * -255 instead of reading. The result of each real read goes to an optional ReadListener. mark,
 * reset, skip and available pass straight through without the cancel check.
 */
package com.alibaba.wukong.im;

import java.io.IOException;
import java.io.InputStream;

public class CancelableInputStream extends InputStream {
	private ReadListener monitor;
	private InputStream mInputStream;
	private HttpRequest request;

	public CancelableInputStream(InputStream input, HttpRequest request) {
		this.mInputStream = input;
		this.request = request;
	}

	public void setReadListener(ReadListener listener) {
		this.monitor = listener;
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
	public int read() throws IOException {
		// Cancellation is only seen between reads: a read already blocked in the wrapped stream is
		// not interrupted. Every later read keeps returning -255.
		if (request.isCanceled()) {
			mInputStream.close();
			// -255 tells the reader that the request was canceled
			return -255;
		} else {
			int result = mInputStream.read();
			// The listener gets the raw result, including -1 at end of stream.
			if (monitor != null) {
				monitor.onRead(result);
			}
			return result;
		}
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		if (request.isCanceled()) {
			mInputStream.close();
			return -255;
		} else {
			int result = mInputStream.read(buffer);
			if (monitor != null) {
				monitor.onRead(result);
			}
			return result;
		}
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		if (request.isCanceled()) {
			mInputStream.close();
			return -255;
		} else {
			int result = mInputStream.read(buffer, byteOffset, byteCount);
			if (monitor != null) {
				monitor.onRead(result);
			}
			return result;
		}
	}

	@Override
	public synchronized void reset() throws IOException {
		mInputStream.reset();
	}

	@Override
	public long skip(long byteCount) throws IOException {
		return mInputStream.skip(byteCount);
	}

	/**
	 * Receives each read result: the byte value for read(), or a byte count or -1 for the array
	 * reads.
	 */
	public static interface ReadListener {
		public void onRead(int byteCount);
	}
}
