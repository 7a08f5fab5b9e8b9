package com.selrovel.protocol.lang;

public interface Callback<T> {

    /**
     * 执行 callback
     * @param obj 回调函数的返回结果
     */
    void apply(T obj);
}
