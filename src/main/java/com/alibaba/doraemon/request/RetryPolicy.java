package com.alibaba.doraemon.request;

/**
 * Timeout and retries of one request: retry() is called after each failed attempt and throws when
 * no attempt is left.
 */
public interface RetryPolicy {

    int getCurrentTimeout();

    int getCurrentRetryCount();

    void retry(Exception error) throws Exception;
}
