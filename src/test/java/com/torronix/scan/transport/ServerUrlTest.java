/*
 * Checks that ServerAddress.resolve appends segments below the server's own path, percent-encoding
 * each once as UTF-8, and that resolving nothing equals the plain ServerUrl.
 */
package com.torronix.scan.transport;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ServerUrlTest {

    @Test
    void resolvesEscapedSegmentsOnceBelowTheServerPath() {
        ServerAddress server = ServerAddress.parse("http://h:8080/ctx");
        // é becomes its two UTF-8 bytes, %C3%A9; a slash given to the first resolve stays a
        // separator, but one given to a later resolve is escaped as %2F.
        assertEquals("http://h:8080/ctx/a%20b/%C3%A9", server.resolve("a b", "é").asciiString());
        assertEquals("http://h:8080/ctx/a/b", server.resolve("a/b").asciiString());
        assertEquals("http://h:8080/ctx/a%20b/c%2Fd", server.resolve("a b").resolve("c/d").asciiString());
        assertEquals("http://h:8080/x", ServerAddress.parse("http://h:8080").resolve("x").asciiString());
        assertEquals(ServerAddress.parse("http://h:8080").resolve(), ServerUrl.of(java.net.URI.create("http://h:8080")));
    }
}
