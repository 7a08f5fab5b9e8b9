package com.selrovel.protocol.attribute;

/**
 *
 * 本地记录的属性
 * @param <T> 属性值类型
 */
public interface Attribute<T> {

    /**
     * Returns the key of this attribute.
     */
    AttributeKey<T> key();

    /**
     * Returns the current value of this attribute.
     */
    T get();

    /**
     * Sets the value of this attribute.
     */
    void set(T value);

    /**
     * Sets the value of this attribute to the specified {@code value}.
     * @return the old value
     */
    T getAndSet(T value);

    /**
     * Removes the value of this attribute.
     */
    void remove();

    /**
     * 清除并解除attribute
     * @return 被清除的值
     */
    T getAndRemove();

    /**
     * Returns {@code true} if a value is set for this attribute.
     */
    boolean exists();
}
