/*
 * Turns a stream of received bytes into messages and messages into byte frames. decode appends
 * incoming bytes to a growable pending buffer, runs the FrameDecoder state machine until it runs
 * out of data, and keeps the leftover bytes for the next call; the decoder state is kept between
 * calls, so a frame may span several reads. After a run of small reads the buffer is shrunk back
 * to its initial size. encode sets the message id, compresses the payload once when it is large
 * enough, and frames the message.
 */
package com.selrovel.protocol.connection;

import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.core.ByteBufferInput;
import com.selrovel.protocol.core.ByteOutput;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.FrameDecoder;
import com.selrovel.protocol.core.FrameEncoder;
import com.selrovel.protocol.core.Message2;
import com.selrovel.protocol.util.IOUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class MessageCodec implements Constants {

    /**
     * Between calls this buffer is in write mode: its position marks the end of bytes not yet
     * decoded.
     */
    ByteBuffer pending;

    private final int pendingInitialSize;
    private final int compactThreshold;
    private final int zipThreshold;
    private int compactCounter;
    private FrameDecoder decoderState;
    private final FrameEncoder frameParser;

    public MessageCodec(int zipThreshold, int pendingInitialBufferSize, int compactThreshold) {
        this.zipThreshold = zipThreshold;
        this.pendingInitialSize = pendingInitialBufferSize;
        this.compactThreshold = compactThreshold;
        this.decoderState = FrameDecoder.initial();
        this.frameParser = FrameEncoder.getInstance();
        pending = ByteBuffer.allocate(pendingInitialBufferSize);
    }

    public List<Message2> decode(ByteBuffer in) {
        // Grows the buffer before the copy so put cannot overflow, then flip switches it to read
        // mode for the decoder.
        ensureRemaining(in.remaining());
        pending.put(in);
        pending.flip();
        //process decoder and compating
        if(pending.capacity()> pendingInitialSize &&
                pending.limit()< pendingInitialSize){
            compactCounter++;
        }else {
            compactCounter =0;
        }
        // After compactThreshold small decodes in a row, the unread bytes are copied into a buffer
        // of the initial size, which fits them because limit was below it; the new buffer is left
        // in write mode, so it is flipped back to read mode.
        if (compactCounter == compactThreshold) {
            reallocate(pendingInitialSize);
            pending.flip();
        }
        return decodeFrames();
    }

    private List<Message2> decodeFrames() {
        List<Message2> out = new LinkedList<Message2>();
        FrameDecoder.Input input = new ByteBufferInput(pending);
        try {
            while (true) {
                decoderState = decoderState.decode(input, out);
            }
        } catch (FrameDecoder.InsufficientDataException e) {
            // Compact moves the bytes of an incomplete frame to the front and puts the buffer back
            // in write mode for the next decode.
            pending.compact();
            return out;
        }
    }

    private void ensureRemaining(int remaining) {
        // Doubles capacity until the free space fits the input: with capacity 1024, 800 bytes
        // pending and 500 arriving, free space is 224, so one doubling to 2048 leaves 1248.
        while (remaining > pending.remaining()) {
            pending.flip();
            reallocate(pending.capacity() * 2);
        }
    }

    private void reallocate(int size) {
        ByteBuffer newbuf = ByteBuffer.allocate(size);
        newbuf.put(pending);
        pending = newbuf;
    }

    public ByteBuffer encode(Message2 message) throws IOException {
        ByteOutput output = new ByteOutput();
        // The message id is written into the message as "mid" on every encode.
        message.set("mid", message.getMessageID().toString());
        if(!message.booleanAttr(Attributes.ENCODE)){
            message = compressIfNeeded(message, zipThreshold);
            //标记已编码，避免重复压缩
            message.attr(Attributes.ENCODE).set(true);
        }
        frameParser.encode(message, output);
        return output.toByteBuffer();
    }

    /**
     * 压缩消息体，当消息体超过指定大小限制
     */
    static Message2 compressIfNeeded(Message2 bundle, int limit) throws IOException {
        byte[] payload = bundle.payload();
        if (payload != null) {
            byte[] data = bundle.payload();
            // A payload at or above the limit is zipped and marked with a zip header; with a limit
            // of 1024, a 2000-byte payload gets zip=true and len set to its zipped size, while a
            // 100-byte payload gets only len=100.
            if (data.length >= limit) {
                bundle.header("zip", "true");
                data = IOUtils.zip(data);
            }
            // len always holds the size of the payload actually sent, compressed or not; a message
            // with a null payload gets no len header.
            bundle.header("len", String.valueOf(data.length));
            bundle.payload(data);
        }
        return bundle;
    }

}
