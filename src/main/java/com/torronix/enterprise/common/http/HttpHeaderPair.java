/*
 * Holds one HTTP header as a name and value pair.
 */
package com.torronix.enterprise.common.http;

public record HttpHeaderPair(String name, String value) {

    public static HttpHeaderPair of(String name, String value) {
        return new HttpHeaderPair(name, value);
    }
}
