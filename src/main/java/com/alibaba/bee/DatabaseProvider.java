/*
 * Hands out a connection, which the caller casts to the type it expects.
 */
package com.alibaba.bee;

public interface DatabaseProvider<T> {
    T getConnection();
}
