/*
 * Stores attributes by key, creating each one on first access. Each attribute is an
 * AtomicReference, so reads and writes of one value are atomic, and the concurrent map with
 * putIfAbsent makes simultaneous attr calls for one key end up sharing a single attribute.
 */
package com.selrovel.protocol.attribute;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 属性表：属性按需创建
 */
public class DefaultAttributeMap implements AttributeMap {

    private final ConcurrentMap<AttributeKey<?>, DefaultAttribute<?>> attributes =
            new ConcurrentHashMap<AttributeKey<?>, DefaultAttribute<?>>();

    @SuppressWarnings("unchecked")
    @Override
    public <T> Attribute<T> attr(AttributeKey<T> key) {
        DefaultAttribute<T> attr = (DefaultAttribute<T>) attributes.get(key);
        if (attr == null) {
            attr = new DefaultAttribute<T>(key);
            // If another thread stored an attribute first, that one is kept and the new one is
            // dropped.
            DefaultAttribute<T> old = (DefaultAttribute<T>) attributes.putIfAbsent(key, attr);
            if (old != null) {
                attr = old;
            }
        }
        return attr;
    }

    @Override
    public boolean hasAttr(AttributeKey key) {
        // Reads without creating, so a check never adds an entry; a key whose value was removed
        // counts as absent.
        DefaultAttribute<?> attr = attributes.get(key);
        return attr != null && attr.exists();
    }

    @Override
    public <T> T getAndRemove(AttributeKey<T> key) {
        // Creates the attribute when it is missing, and then returns null.
        return attr(key).getAndRemove();
    }

    static final class DefaultAttribute<T> extends AtomicReference<T> implements Attribute<T> {

        private final AttributeKey<T> key;

        DefaultAttribute(AttributeKey<T> key) {
            this.key = key;
        }

        @Override
        public AttributeKey<T> key() {
            return key;
        }

        @Override
        public void remove() {
            set(null);
        }

        @Override
        public T getAndRemove() {
            // The attribute stays in the map; only its value is cleared.
            return getAndSet(null);
        }

        @Override
        public boolean exists() {
            return get() != null;
        }
    }
}
