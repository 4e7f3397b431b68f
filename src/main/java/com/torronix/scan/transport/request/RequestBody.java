/*
 * Holds a request body's content type, an optional content encoding and the payload that writes
 * the bytes. UploadClient sends application/octet-stream with no encoding.
 */
package com.torronix.scan.transport.request;

import java.util.Optional;

public final class RequestBody {
    public final String contentType;
    public final Optional<String> contentEncoding;
    public final Payload content;

    public RequestBody(String contentType, Optional<String> contentEncoding, Payload content) {
        this.contentType = contentType;
        this.contentEncoding = contentEncoding;
        this.content = content;
    }
}
