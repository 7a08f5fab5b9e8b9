package com.selrovel.protocol.attribute;

public interface AttributeMap {

    /**
     * Get the {@link Attribute} for the given key.
     */
    <T> Attribute<T> attr(AttributeKey<T> key);

    boolean hasAttr(AttributeKey key) ;

    /**
     * 删除 key
     * @return 被删除的值
     */
    <T> T getAndRemove(AttributeKey<T> key);
}
