/*
 * Pairs an HTTP connection with its status code and request context so a reader can take the
 * response text; close disconnects the connection.
 */
package com.torronix.scan.transport.result;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public final class ResponseBody implements AutoCloseable {
    public final RequestContext context;
    public final int code;
    private final HttpURLConnection connection;

    public ResponseBody(RequestContext context, int code, HttpURLConnection connection) {
        this.context = context;
        this.code = code;
        this.connection = connection;
    }

    // Error statuses carry their body in the error stream; every request accepts gzip.
    public String text() throws ReadException {
        // Statuses of 400 and up read the error stream, which can be null when there is no body,
        // giving an empty string; all other statuses read the input stream.
        try (InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            if (stream == null) {
                return "";
            }
            // A gzip Content-Encoding, matched in any case, is unzipped before the bytes are
            // decoded as UTF-8. Any IOException becomes a ReadException.
            boolean gzip = "gzip".equalsIgnoreCase(connection.getContentEncoding());
            return new String((gzip ? new GZIPInputStream(stream) : stream).readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}
