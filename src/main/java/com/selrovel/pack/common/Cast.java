package com.selrovel.pack.common;

import java.lang.reflect.Type;

/**
 * Turns message bodies into typed values and back, in the encoding a message's dt header names.
 */
public interface Cast {

    /** One value of the given type. */
    Object cast(byte[] body, Type type) throws Exception;

    /** The values written one after another (call arguments), one per type. */
    Object[] cast(byte[] body, Type[] types) throws Exception;

    /** Packs a value; with single false an array is written as its elements one after another. */
    byte[] cast(Object obj, boolean single) throws Exception;
}
