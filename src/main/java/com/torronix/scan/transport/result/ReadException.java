package com.torronix.scan.transport.result;

import java.io.IOException;

// An I/O error while reading a response; it is classified, so it may be retried.
public final class ReadException extends Exception {

    public ReadException(IOException error) {
        super(error);
    }

    public IOException getError() {
        return (IOException) getCause();
    }
}
