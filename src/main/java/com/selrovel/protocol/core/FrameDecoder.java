/*
 * Cuts one message at a time from buffered input: it finds the head's closing blank line, takes
 * the body length from a "len:" header, and only when head, separator and body are all buffered
 * does it consume them and add a Request or Response to the output list. Short input throws the
 * shared InsufficientDataException after peeking only, so the same input can be retried when more
 * bytes arrive.
 */
package com.selrovel.protocol.core;

import com.selrovel.protocol.attribute.Attributes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * 帧解码：每次从输入中取出一个完整的帧；数据不足时抛出 InsufficientDataException，不消耗数据
 */
public abstract class FrameDecoder {

    private static final FrameDecoder FRAME = new FrameDecoder() {
        @Override
        public FrameDecoder decode(Input in, List<Message2> out) {
            // Offset of the first of the two newlines, so it is also the head's length in bytes.
            int headEnd = findHeadEnd(in);
            if (headEnd < 0) {
                throw InsufficientDataException.INSTANCE;
            }
            int length = 0;
            // The loop skips the start line; with no len header the body is empty, and with
            // several the last one wins.
            String[] lines = new String(peekBytes(in, headEnd), FrameEncoder.UTF8).split("\n");
            for (int i = 1; i < lines.length; i++) {
                if (lines[i].startsWith("len:")) {
                    length = Integer.parseInt(lines[i].substring(4).trim());
                }
            }
            // Example: a 20-byte head with len:5 needs 27 bytes; at 26 nothing is consumed.
            if (in.available() < headEnd + 2 + length) {
                throw InsufficientDataException.INSTANCE;
            }
            in.read(headEnd + 2);
            byte[] body = length > 0 ? in.read(length) : null;
            // headEnd + 2 becomes the header size, counting both newlines.
            out.add(toMessage(lines, body, headEnd + 2));
            return this;
        }
    };

    public static FrameDecoder initial() {
        return FRAME;
    }

    public abstract FrameDecoder decode(Input in, List<Message2> out);

    static int findHeadEnd(Input in) {
        int available = in.available();
        for (int i = 0; i + 1 < available; i++) {
            if (in.peek(i) == '\n' && in.peek(i + 1) == '\n') {
                return i;
            }
        }
        return -1;
    }

    static byte[] peekBytes(Input in, int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = in.peek(i);
        }
        return data;
    }

    /**
     * Anything not starting with "LWP " must be a bare integer status, or Integer.valueOf throws
     * NumberFormatException out of decode.
     */
    static Message2 toMessage(String[] lines, byte[] body, int headSize) {
        String startLine = lines[0].trim();
        Message2 message;
        if (startLine.startsWith("LWP ")) {
            message = new Request(startLine.substring(4).trim());
        } else {
            message = new Response(Integer.valueOf(startLine));
        }
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                message.header(lines[i].substring(0, colon), lines[i].substring(colon + 1));
            }
        }
        String mid = message.header("mid");
        if (mid != null) {
            // The mid value is an ID with an optional number: "abc 3" gives abc and 3, while "abc"
            // alone gives 0.
            String[] parts = mid.split(" ");
            message.setMessageID(new MessageID(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 0));
        }
        message.attr(Attributes.SIZE_OF_HEADER).set(headSize);
        message.attr(Attributes.SIZE_OF_BODY).set(body == null ? 0 : body.length);
        // The sizes above are wire sizes; zip and len are then dropped so the message carries only
        // the decoded body and its own headers.
        if (body != null && "true".equals(message.header("zip"))) {
            body = unzip(body);
            message.getHeaders().remove("zip");
        }
        message.getHeaders().remove("len");
        message.payload(body);
        return message;
    }

    static byte[] unzip(byte[] data) {
        try {
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("bad zip body", e);
        }
    }

    public interface Input {

        int available();

        byte peek(int offset);

        byte[] read(int length);
    }

    public static class InsufficientDataException extends RuntimeException {

        /**
         * One preallocated instance with no stack trace, cheap to throw on every short read.
         */
        static final InsufficientDataException INSTANCE = new InsufficientDataException();

        InsufficientDataException() {
            super("insufficient data", null, false, false);
        }
    }
}
