package com.selrovel.pack.common;

/**
 * The Cast for a message's dt header: "p" (or no header) is the pack format, any other value JSON.
 */
public final class CastFactory {

    private static final Cast PACK = new PackCast();

    private static final Cast JSON = new JsonCast();

    private CastFactory() {
    }

    public static Cast getCast(String dt) {
        return dt == null || "p".equals(dt) ? PACK : JSON;
    }
}
