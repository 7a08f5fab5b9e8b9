/*
 * One protocol message: a start line of type S, an insertion-ordered multimap of headers, an
 * optional body, a message ID and a reply handler, plus typed attributes from DefaultAttributeMap.
 * header(name, value) appends and set replaces, while header(name) reads the first value, so
 * repeated headers keep their order through decoding and encoding.
 */
package com.selrovel.protocol.core;

import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.attribute.AttributeKey;
import com.selrovel.protocol.attribute.DefaultAttributeMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * LWP 消息：起始行、头、消息体
 *
 * @param <S> 起始行类型
 * @param <R> 回复类型
 */
public abstract class Message2<S, R> extends DefaultAttributeMap {

    protected S startline;

    /**
     * Insertion order is what FrameEncoder writes out.
     */
    private Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();

    private byte[] payload;

    private MessageID messageID;

    private Reply<R> reply;

    protected Message2(S startline) {
        this.startline = startline;
    }

    protected Message2(S startline, MessageID messageID) {
        this.startline = startline;
        this.messageID = messageID;
    }

    public S startLine() {
        return startline;
    }

    public void resetStartLine(S startline) {
        this.startline = startline;
    }

    /**
     * Appends: adding a:1 then a:2 stores [1, 2].
     */
    public Message2 header(String name, String value) {
        List<String> values = headers.get(name);
        if (values == null) {
            values = new ArrayList<String>();
            headers.put(name, values);
        }
        values.add(value);
        return this;
    }

    public String header(String name) {
        List<String> values = headers.get(name);
        // Null both for an absent name and for an empty list.
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * Drops any earlier values for the name.
     */
    public void set(String name, String value) {
        List<String> values = new ArrayList<String>();
        values.add(value);
        headers.put(name, values);
    }

    public boolean contains(String name) {
        return headers.containsKey(name);
    }

    /**
     * The live map; FrameDecoder removes zip and len through it, and edits here change the
     * message.
     */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public List<String> getHeaders(String name) {
        return headers.get(name);
    }

    /**
     * Adopts the given map itself, so later header calls write into the caller's map.
     */
    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    public byte[] payload() {
        return payload;
    }

    public void payload(byte[] payload) {
        this.payload = payload;
    }

    public MessageID getMessageID() {
        return messageID;
    }

    public void setMessageID(MessageID messageID) {
        this.messageID = messageID;
    }

    public String getId() {
        return messageID == null ? null : messageID.getId();
    }

    public Reply<R> getReply() {
        return reply;
    }

    public void setReply(Reply<R> reply) {
        this.reply = reply;
    }

    public boolean booleanAttr(AttributeKey<Boolean> key) {
        return booleanAttr(key, false);
    }

    /**
     * A missing attribute gives the default; intAttr likewise falls back to 0.
     */
    public boolean booleanAttr(AttributeKey<Boolean> key, boolean defaultValue) {
        Boolean value = attr(key).get();
        return value == null ? defaultValue : value;
    }

    public int intAttr(AttributeKey<Integer> key) {
        Integer value = attr(key).get();
        return value == null ? 0 : value;
    }
}
