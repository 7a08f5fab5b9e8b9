/*
 * Sets up one static SoftReferenceProxy whose creator makes new DDStringBuilders and empties them
 * in validate. getDDStringBuilder returns whatever the proxy's get() gives.
 */
package com.alibaba.doraemon.performance;

/**
 * Hands out the calling thread's DDStringBuilder, emptied.
 */
public class DDStringBuilderProxy {

    private static final SoftReferenceProxy<DDStringBuilder> sProxy = new SoftReferenceProxy<DDStringBuilder>();

    static {
        sProxy.setCreator(new SoftReferenceProxy.Creator<DDStringBuilder>() {
            @Override
            public DDStringBuilder create() {
                return new DDStringBuilder();
            }

            @Override
            public DDStringBuilder validate(DDStringBuilder builder) {
                // Empties the builder so the caller starts from length 0.
                builder.setLength(0);
                return null;
            }
        });
    }

    public static DDStringBuilder getDDStringBuilder() {
        return sProxy.get();
    }
}
