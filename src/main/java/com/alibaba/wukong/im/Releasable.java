/*
 * Declares one method, release, which takes a value of type T.
 */
package com.alibaba.wukong.im;

public interface Releasable<T> {
    public void release(T t);
}
