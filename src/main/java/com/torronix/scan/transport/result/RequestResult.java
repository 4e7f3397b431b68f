/*
 * Result of sending a request: either a ResponseOutcome or a Failure, with the server URL taken
 * from the context in both cases. Each factory sets only one side, so isFailure and hasResponse
 * tell which side is set. failure() and response() return null for the side that isn't set, while
 * error() wraps the failure in an Optional.
 */
package com.torronix.scan.transport.result;

import com.torronix.scan.transport.ServerUrl;

import java.util.Optional;

public final class RequestResult<T> {
    public final ServerUrl url;
    private final ResponseOutcome<T> response;
    private final Failure failure;

    private RequestResult(ServerUrl url, ResponseOutcome<T> response, Failure failure) {
        this.url = url;
        this.response = response;
        this.failure = failure;
    }

    public static <T> RequestResult<T> of(RequestContext context, ResponseOutcome<T> response) {
        return new RequestResult<>(context.server, response, null);
    }

    public static <T> RequestResult<T> of(Failure failure) {
        return new RequestResult<>(failure.context.server, null, failure);
    }

    public boolean isFailure() {
        return failure != null;
    }

    public Failure failure() {
        return failure;
    }

    public Optional<Failure> error() {
        return Optional.ofNullable(failure);
    }

    public boolean hasResponse() {
        return response != null;
    }

    public ResponseOutcome<T> response() {
        return response;
    }
}
