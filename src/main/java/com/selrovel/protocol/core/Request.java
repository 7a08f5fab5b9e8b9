/*
 * Represents an outbound request whose start line is its URL, with a per-request timeout and three
 * timestamps. The static factories either create a fresh MessageID or reuse a given one. The
 * Builder sets headers, payload and timeout. On build it records the names of headers flagged as
 * cacheable in a single cache-header header.
 */
package com.selrovel.protocol.core;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.util.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Request extends Message2<String, Response> {

    /**
     * Defaults to Config.SOCKET_TIMEOUT; the constructors and factories that take a timeout
     * override it.
     */
    private long timeout = Config.SOCKET_TIMEOUT;

    /**
     * pendTime, sendTime and endTime stay 0 until their setters are called.
     */
    private long pendTime = 0L;

    private long sendTime = 0L;

    private long endTime = 0L;

    public Request(String startline) {
        super(startline);
    }

    public Request(String startline, int timeout) {
        super(startline);
        this.timeout = timeout;
    }

    public Request(String startline, MessageID messageID) {
        super(startline, messageID);
    }

    public Request(String startline, MessageID messageID, int timeout) {
        super(startline, messageID);
        this.timeout = timeout;
    }

    public static Request newRequest(String startline) {
        return new Request(startline, MessageID.newMid());
    }

    public static Request request(String startline, int timeout) {
        return new Request(startline, MessageID.newMid(), timeout);
    }

    public static Request request(String startline, MessageID messageID) {
        return new Request(startline, messageID);
    }

    public static Request request(String startline, MessageID messageID, int timeout) {
        return new Request(startline, messageID, timeout);
    }

    /**
     * Unlike newRequest, this one-argument overload returns a Builder, whose Request is made with
     * the URL-only constructor.
     */
    public static Builder request(String url) {
        return new Builder(url);
    }

    public String url() {
        return startLine();
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(final long timeout) {
        this.timeout = timeout;
    }

    public long getPendTime() {
        return pendTime;
    }

    public void setPendTime(long pendTime) {
        this.pendTime = pendTime;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public interface Processor {

        void on(int sent, int total);

    }

    public static final class Builder {

        Request request;

        Set<String> cacheHeaders = null;

        private Builder(String url) {
            request = new Request(url);
        }

        public Builder header(String name, String value) {
            request.header(name, value);
            return this;
        }

        public Builder header(String name, String value, boolean cacheHeader) {
            // Null values are dropped, and the name cache-header is refused because build writes
            // that header itself.
            if (value != null && !"cache-header".equals(name)) {
                request.header(name, value);
                if (cacheHeader) {
                    if (cacheHeaders == null) {
                        cacheHeaders = new HashSet<String>();
                    }
                    // The Set keeps each cached name once, however often it is flagged.
                    cacheHeaders.add(name);
                }
            }
            return this;
        }

        public Builder timeout(long timeout) {
            request.setTimeout(timeout);
            return this;
        }

        public Builder payload(byte[] data) {
            request.payload(data);
            return this;
        }

        public List<String> headers(String name) {
            return request.getHeaders(name);
        }

        public String url() {
            return request.startLine();
        }

        public void resetUrl(String url) {
            // A null or blank URL leaves the current start line unchanged.
            if (url == null || "".equals(url.trim())) {
            } else {
                request.resetStartLine(url);
            }
        }

        public Request build() {

            if (cacheHeaders != null && !cacheHeaders.isEmpty()) {
                // Names are joined with single spaces in HashSet order, which is unspecified:
                // flagging a and b may give "a b" or "b a".
                request.header("cache-header", StringUtils.join(cacheHeaders.iterator(), ' '));
            }
            return request;
        }

    }

}
