/*
 * Null-or-empty checks for strings and a join over an iterator.
 */
package com.selrovel.protocol.util;

import java.util.Iterator;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String join(Iterator<String> it, char separator) {
        StringBuilder sb = new StringBuilder();
        while (it.hasNext()) {
            sb.append(it.next());
            // The separator goes only between items: "a", "b", "c" with ',' gives "a,b,c", with no
            // trailing separator.
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }
}
