/*
 * Thin wrapper over one StringBuilder. Its append overloads return this for chaining, and
 * setLength and toString pass straight through. Reuse depends on the caller clearing it with
 * setLength(0), which DDStringBuilderProxy's validate does.
 */
package com.alibaba.doraemon.performance;

/**
 * A reusable text builder: DDStringBuilderProxy hands out one per thread.
 */
public class DDStringBuilder {

    /**
     * Starts with room for 256 chars. setLength(0) empties it without shrinking, so grown capacity
     * carries over to each reuse.
     */
    private final StringBuilder mBuilder = new StringBuilder(256);

    public DDStringBuilder append(String s) {
        mBuilder.append(s);
        return this;
    }

    public DDStringBuilder append(char c) {
        mBuilder.append(c);
        return this;
    }

    public DDStringBuilder append(int i) {
        mBuilder.append(i);
        return this;
    }

    public DDStringBuilder append(long l) {
        mBuilder.append(l);
        return this;
    }

    public DDStringBuilder append(double d) {
        mBuilder.append(d);
        return this;
    }

    public DDStringBuilder append(boolean b) {
        mBuilder.append(b);
        return this;
    }

    public DDStringBuilder append(Object o) {
        mBuilder.append(o);
        return this;
    }

    public void setLength(int length) {
        mBuilder.setLength(length);
    }

    @Override
    public String toString() {
        return mBuilder.toString();
    }
}
