/*
 * An InputStream of image data that also reports its length and its full bytes.
 */
package com.alibaba.doraemon.image;

import java.io.InputStream;

/**
 * 读图片数据
 */
public abstract class ImageInputStream extends InputStream {
    public abstract boolean isTooLarge2Bytes();

    public abstract int length();

    public abstract byte[] read2Bytes();
}
