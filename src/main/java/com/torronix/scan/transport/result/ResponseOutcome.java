/*
 * Outcome of a response that the reader could interpret: success wraps the value, and unsuccessful
 * sorts a status code and message into rejection or failure.
 */
package com.torronix.scan.transport.result;

// Exactly one of success, rejection (a 4xx status) and failure (any other status) is set.
public final class ResponseOutcome<T> {
    public final Success<T> success;
    public final ServerAnswer rejection;
    public final ServerAnswer failure;

    private ResponseOutcome(Success<T> success, ServerAnswer rejection, ServerAnswer failure) {
        this.success = success;
        this.rejection = rejection;
        this.failure = failure;
    }

    public static <T> ResponseOutcome<T> success(T value) {
        return new ResponseOutcome<>(new Success<>(value), null, null);
    }

    public static <T> ResponseOutcome<T> unsuccessful(int code, String message) {
        ServerAnswer answer = new ServerAnswer(code, message);
        // Integer division decides: 404 / 100 = 4 is a rejection, while 500 / 100 = 5 or a 302
        // goes to failure.
        return code / 100 == 4 ? new ResponseOutcome<>(null, answer, null) : new ResponseOutcome<>(null, null, answer);
    }

    public static final class Success<T> {
        public final T value;

        Success(T value) {
            this.value = value;
        }
    }

    public static final class ServerAnswer {
        public final int code;
        public final String message;

        ServerAnswer(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }
}
