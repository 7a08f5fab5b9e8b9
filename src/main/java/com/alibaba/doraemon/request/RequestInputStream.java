package com.alibaba.doraemon.request;

import java.io.InputStream;

/**
 * A response body that knows its length and can hand out its whole content.
 */
public abstract class RequestInputStream extends InputStream {

    public abstract byte[] toBytes();

    public abstract int length();
}
