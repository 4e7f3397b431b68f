/*
 * Null-tolerant string helpers: isNullOrEmpty treats null like an empty string, and nullToEmpty
 * turns null into one.
 */
package com.torronix.enterprise.util.text;

public final class Strings {

    private Strings() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
