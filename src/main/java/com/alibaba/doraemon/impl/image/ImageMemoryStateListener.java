package com.alibaba.doraemon.impl.image;

/**
 * What the {@link ImageMemoryCache} allocates, releases and overflows.
 */
public interface ImageMemoryStateListener {

    void onMemoryOverflow(long maxSize, long curSize);

    void onAllocateBitmap(String url, long size);

    void onReleaseBitmap(String url, long size);

    void onImageBytesFilled(String url, long size);

    void onImageBytesReleased(String url, long size);
}
