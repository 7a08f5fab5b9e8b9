/*
 * Fail-fast checks: checkNotNull returns its argument so a call can wrap an expression, and
 * checkState throws IllegalStateException when the condition is false.
 */
package com.alibaba.doraemon.utils;

public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
