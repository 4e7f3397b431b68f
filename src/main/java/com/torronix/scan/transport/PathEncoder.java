/*
 * Percent-encodes one URL path segment. Each UTF-8 byte that is an ASCII letter, digit or listed
 * segment character is kept, and every other byte becomes %XX in upper-case hex.
 */
package com.torronix.scan.transport;

import java.nio.charset.StandardCharsets;

public final class PathEncoder {

    // The characters RFC 3986 allows in a path segment besides letters and digits.
    private static final String SEGMENT_CHARACTERS = "-._~!$&'()*+,;=:@";

    private PathEncoder() {
    }

    public static String encode(String segment) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : segment.getBytes(StandardCharsets.UTF_8)) {
            // Masking to 0..255 makes every byte of a multi-byte character 0x80 or above, so it is
            // escaped: é becomes %C3%A9, and a space becomes %20.
            char c = (char) (b & 0xff);
            if (c < 0x80 && (Character.isLetterOrDigit(c) || SEGMENT_CHARACTERS.indexOf(c) >= 0)) {
                encoded.append(c);
            } else {
                encoded.append(String.format("%%%02X", b & 0xff));
            }
        }
        return encoded.toString();
    }
}
