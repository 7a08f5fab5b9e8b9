/*
 * Writes a message in the text form FrameDecoder reads: the start line, with "LWP " before a
 * request's, one name:value line per header value in map order, a blank line, then the raw
 * payload.
 */
package com.selrovel.protocol.core;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * 帧编码：起始行（请求 "LWP uri"，响应为状态码）、"name:value" 头、空行、消息体
 */
public class FrameEncoder {

    static final Charset UTF8 = Charset.forName("UTF-8");

    private static final FrameEncoder INSTANCE = new FrameEncoder();

    public static FrameEncoder getInstance() {
        return INSTANCE;
    }

    public void encode(Message2 message, ByteOutput out) throws IOException {
        StringBuilder head = new StringBuilder();
        if (message instanceof Request) {
            head.append("LWP ");
        }
        head.append(message.startLine()).append('\n');
        Map<String, List<String>> headers = message.getHeaders();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            for (String value : entry.getValue()) {
                // No len header is added here, while the decoder finds a body only through it.
                head.append(entry.getKey()).append(':').append(value).append('\n');
            }
        }
        head.append('\n');
        // The head goes out as one UTF-8 write before the payload.
        out.write(head.toString().getBytes(UTF8));
        byte[] payload = message.payload();
        if (payload != null) {
            out.write(payload);
        }
    }
}
