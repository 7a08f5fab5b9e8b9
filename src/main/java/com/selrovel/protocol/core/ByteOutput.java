/*
 * Encoding output that starts with room for 256 bytes and grows as frames are written.
 */
package com.selrovel.protocol.core;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * 编码输出；toByteBuffer 的底层数组正好是帧的长度
 */
public class ByteOutput extends ByteArrayOutputStream {

    public ByteOutput() {
        super(256);
    }

    public ByteBuffer toByteBuffer() {
        return ByteBuffer.wrap(toByteArray());
    }
}
