/*
 * Turns a long into base-62 text by repeated division by 62: remainders give the digits least
 * significant first, and reversing the builder puts them in order; zero and negative values give
 * "0".
 */
package com.alibaba.wukong.im;

/**
 * Writes a number in base 62 (0-9, a-z, A-Z), most significant digit first.
 */
public class IdEncoder {

    private static final char[] DIGITS =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private IdEncoder() {
    }

    public static String encode(long value) {
        if (value <= 0) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        while (value > 0) {
            // For example, 3843 = 61*62 + 61, so both passes append 'Z' and the result is "ZZ".
            sb.append(DIGITS[(int) (value % 62)]);
            value /= 62;
        }
        return sb.reverse().toString();
    }
}
