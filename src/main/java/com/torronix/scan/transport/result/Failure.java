/*
 * Describes a request that ended without a usable response: its context, an optional classified
 * cause, and a message naming the server's ASCII URL and the error.
 */
package com.torronix.scan.transport.result;

public final class Failure {
    public final RequestContext context;
    public final ErrorClassifier.Classified cause;
    public final String message;

    private Failure(RequestContext context, ErrorClassifier.Classified cause, Exception error) {
        this.context = context;
        this.cause = cause;
        this.message = "Request to " + context.server.asciiString() + " failed: " + error;
    }

    public static Failure of(RequestContext context, ErrorClassifier.Classified cause) {
        return new Failure(context, cause, cause.error);
    }

    /**
     * This overload leaves cause null, so readers of cause must allow for that.
     */
    public static Failure of(RequestContext context, Exception error) {
        return new Failure(context, null, error);
    }
}
