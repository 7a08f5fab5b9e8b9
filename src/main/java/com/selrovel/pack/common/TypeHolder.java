package com.selrovel.pack.common;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Keeps a generic type for a Cast: {@code new TypeHolder<List<Long>>() {}.getType()}.
 */
public abstract class TypeHolder<T> {

    public Type getType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
