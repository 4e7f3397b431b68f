/*
 * Copies every remaining byte of one stream into another with InputStream.transferTo, which closes
 * neither stream.
 */
package com.torronix.scan.plugin.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Streams {

    private Streams() {
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }
}
