/*
 * Headers as a list that can be iterated directly. of copies the given list with List.copyOf,
 * which rejects null elements; the canonical constructor keeps the list as passed.
 */
package com.torronix.scan.transport;

import com.torronix.enterprise.common.http.HttpHeaderPair;

import java.util.Iterator;
import java.util.List;

public record Headers(List<HttpHeaderPair> values) implements Iterable<HttpHeaderPair> {

    public static Headers of(List<HttpHeaderPair> values) {
        return new Headers(List.copyOf(values));
    }

    @Override
    public Iterator<HttpHeaderPair> iterator() {
        return values.iterator();
    }
}
