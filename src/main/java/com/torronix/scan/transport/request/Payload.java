/*
 * Request body content that reports its length and writes its bytes to an output stream.
 */
package com.torronix.scan.transport.request;

import java.io.IOException;
import java.io.OutputStream;

public interface Payload {

    int length();

    void writeTo(OutputStream outputStream) throws IOException;
}
