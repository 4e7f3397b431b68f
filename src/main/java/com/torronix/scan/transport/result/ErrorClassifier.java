package com.torronix.scan.transport.result;

import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class ErrorClassifier {

    private ErrorClassifier() {
    }

    // Timeouts and refused, reset or broken connections may pass on a retry; unknown hosts, TLS
    // errors and the rest won't.
    public static Classified classify(Exception error) {
        boolean retryable = error instanceof SocketTimeoutException || error instanceof SocketException;
        return new Classified(error, error.toString(), retryable);
    }

    public static final class Classified {
        public final Exception error;
        public final String reason;
        public final boolean retryable;

        Classified(Exception error, String reason, boolean retryable) {
            this.error = error;
            this.reason = reason;
            this.retryable = retryable;
        }
    }
}
