package com.alibaba.doraemon.request;

/**
 * Rewrites each request URL before it is fetched; null drops the request.
 */
public interface UrlRewriter {

    String rewriteUrl(String originalUrl);
}
