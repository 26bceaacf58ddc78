/*
 * Parses numbers leniently, giving the caller's default instead of throwing.
 */
package com.mivaria.operate.support;

public class AlText {

    public static long toLong(String text, long defaultValue) {
        try {
            // Catching RuntimeException covers both a null text, which fails at trim, and bad
            // digits: " 42 " gives 42, while "4x" or null gives the default.
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static int toInteger(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
