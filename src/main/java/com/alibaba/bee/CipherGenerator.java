package com.alibaba.bee;

/**
 * Gives the password of an encrypted database (DeviceCipherGenerator by default).
 */
public interface CipherGenerator {

    String generate();
}
