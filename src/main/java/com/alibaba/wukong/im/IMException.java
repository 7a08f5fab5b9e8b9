/*
 * Checked exception for IM failures, with or without a message.
 */
package com.alibaba.wukong.im;

public class IMException extends Exception {

    public IMException() {
    }

    public IMException(String error) {
        super(error);
    }
}
