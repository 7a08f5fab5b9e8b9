package com.selrovel.protocol.attribute;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 连接属性Key
 *
 * @param <T> 属性值类型
 * @see Attribute
 */
public class AttributeKey<T> {

    private static final ConcurrentMap<String, Boolean> names = new ConcurrentHashMap<String, Boolean>();

    public static <T> AttributeKey<T> valueOf(String name) {
        return new AttributeKey<T>(name);
    }

    private String name;

    /**
     * AttributeKey are not supposed to be created externally.  Use {@link #valueOf(String)} instead.
     */
    @Deprecated
    public AttributeKey(String name) {
        if (names.containsKey(name)) {
            throw new IllegalArgumentException(String.format("'%s' is already in use", name));
        }
        this.name = name;
    }

    public String name() {
        return name;
    }
}
