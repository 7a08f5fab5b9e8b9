package com.alibaba.wukong;

/**
 * The answer of an SDK call: a result, progress, or an error code and reason.
 */
public interface Callback<T> {

    void onSuccess(T data);

    void onException(String code, String reason);

    void onProgress(T data, int progress);
}
