/*
 * True for null or a zero-length string; whitespace counts as content.
 */
package com.zalrevio.core.utils;

public class StrUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
