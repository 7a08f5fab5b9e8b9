/*
 * Converts Request and Response messages to Bundles and back for passing between processes.
 * toBundle writes the type flag, start line, message id, headers, payload, REMOTE flag and, for
 * requests, the timeout; fromBundle reads the same keys to rebuild the message. ChunkedBundle
 * collects the pieces of a payload that LWP.onRemoteMessage split into chunks.
 */
package com.selrovel.protocol.core;

import android.os.Bundle;

import com.selrovel.protocol.attribute.Attributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 跨进程传递消息：Message2 与 Bundle 互转
 */
public class BundleConverter {

    public static Bundle toBundle(Message2 message) {
        Bundle bundle = new Bundle();
        boolean request = message instanceof Request;
        bundle.putBoolean("request", request);
        // The start line goes as text; fromBundle gives it to a Request as is but parses it as an
        // int status for a Response.
        bundle.putString("startline", String.valueOf(message.startLine()));
        if (message.getMessageID() != null) {
            bundle.putString("mid", message.getMessageID().toString());
        }
        Bundle headers = new Bundle();
        for (Object e : message.getHeaders().entrySet()) {
            // Headers are taken as name to list of strings and copied into a nested Bundle, one
            // string list per name.
            Map.Entry<String, List<String>> entry = (Map.Entry<String, List<String>>) e;
            headers.putStringArrayList(entry.getKey(), new ArrayList<String>(entry.getValue()));
        }
        bundle.putBundle("headers", headers);
        bundle.putByteArray("payload", message.payload());
        bundle.putBoolean("remote", message.booleanAttr(Attributes.REMOTE));
        if (request) {
            bundle.putLong("timeout", ((Request) message).getTimeout());
        }
        return bundle;
    }

    public static Message2 fromBundle(Bundle bundle) {
        String startLine = bundle.getString("startline");
        Message2 message;
        if (bundle.getBoolean("request")) {
            Request request = new Request(startLine);
            // A bundle without "timeout" keeps the new Request's own default.
            request.setTimeout(bundle.getLong("timeout", request.getTimeout()));
            message = request;
        } else {
            message = new Response(Integer.valueOf(startLine));
        }
        String mid = bundle.getString("mid");
        if (mid != null) {
            // The id is read as two space-separated parts, the second an integer.
            String[] parts = mid.split(" ");
            message.setMessageID(new MessageID(parts[0], Integer.parseInt(parts[1])));
        }
        Bundle headers = bundle.getBundle("headers");
        if (headers != null) {
            for (String name : headers.keySet()) {
                message.getHeaders().put(name, new ArrayList<String>(headers.getStringArrayList(name)));
            }
        }
        message.payload(bundle.getByteArray("payload"));
        // The attribute is set only for true, so a false flag leaves it unset.
        if (bundle.getBoolean("remote")) {
            message.attr(Attributes.REMOTE).set(true);
        }
        return message;
    }

    /** 分块到达的 bundle */
    public static class ChunkedBundle {
        public Bundle bundle;
        public int total;
        public List<byte[]> chunks = new ArrayList<byte[]>();

        public ChunkedBundle() {
        }

        public void addChunk(int seq, byte[] chunk) {
            // Pads the list with nulls up to seq so chunks may arrive in any order, e.g. seq 2
            // first gives [null, null, chunk].
            while (chunks.size() <= seq) {
                chunks.add(null);
            }
            chunks.set(seq, chunk);
        }

        public boolean isIncomplete() {
            // total stays 0 until the chunk carrying "bundle-total" has been recorded, so the
            // bundle counts as incomplete until then.
            if (total == 0 || chunks.size() < total) {
                return true;
            }
            for (byte[] chunk : chunks) {
                // A null slot is a chunk not yet received.
                if (chunk == null) {
                    return true;
                }
            }
            return false;
        }
    }
}
