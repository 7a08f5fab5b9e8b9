/*
 * Decoder input over a ByteBuffer: peek reads at an offset from the current position without
 * moving it, while read consumes the bytes it returns.
 */
package com.selrovel.protocol.core;

import java.nio.ByteBuffer;

/**
 * 以 ByteBuffer 为数据源的解码输入，读取时移动 position
 */
public class ByteBufferInput implements FrameDecoder.Input {

    private final ByteBuffer buffer;

    public ByteBufferInput(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int available() {
        return buffer.remaining();
    }

    @Override
    public byte peek(int offset) {
        return buffer.get(buffer.position() + offset);
    }

    @Override
    public byte[] read(int length) {
        byte[] data = new byte[length];
        // Throws BufferUnderflowException when fewer than length bytes remain.
        buffer.get(data);
        return data;
    }
}
