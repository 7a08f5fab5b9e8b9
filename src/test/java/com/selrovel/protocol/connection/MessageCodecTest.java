/*
 * Checks that a 1000-byte body of repeated 'x' is compressed when MessageCodec encodes it. When
 * that frame reaches the decoder in two reads, the first read returns nothing and the second
 * returns the whole request with its start line, message ID, header and body unchanged.
 */
package com.selrovel.protocol.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.core.Message2;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class MessageCodecTest {

    @Test
    public void zippedFrameSplitAcrossReadsDecodesOnceWhole() throws Exception {
        byte[] body = new byte[1000];
        Arrays.fill(body, (byte) 'x');
        Request request = new Request("/r/A/b", new MessageID("ab12", 3));
        request.header("dt", "p");
        request.payload(body);
        // The frame's text must show "zip:true", so the body was compressed.
        byte[] frame = new MessageCodec(150, 1000, 1).encode(request).array();
        assertTrue(new String(frame).contains("zip:true"));

        MessageCodec codec = new MessageCodec(150, 64, 1);
        // The first read lacks the last 5 bytes, so the decoder keeps them buffered and returns an
        // empty list.
        List<Message2> first = codec.decode(ByteBuffer.wrap(frame, 0, frame.length - 5));
        List<Message2> rest = codec.decode(ByteBuffer.wrap(frame, frame.length - 5, 5));

        assertEquals(0, first.size());
        assertEquals(1, rest.size());
        Request decoded = (Request) rest.get(0);
        assertEquals("/r/A/b", decoded.startLine());
        assertEquals("ab12 3", decoded.getMessageID().toString());
        assertEquals("p", decoded.header("dt"));
        assertArrayEquals(body, decoded.payload());
        // The recorded body size is below 1000, the size of the compressed body rather than the
        // original.
        assertTrue(decoded.intAttr(Attributes.SIZE_OF_BODY) < body.length);
    }
}
