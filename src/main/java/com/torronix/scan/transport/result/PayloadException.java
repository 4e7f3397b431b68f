package com.torronix.scan.transport.result;

// A response that the reader can't make sense of; it is never retried.
public final class PayloadException extends Exception {

    public PayloadException(String message) {
        super(message);
    }

    public Exception getError() {
        return this;
    }
}
