/*
 * Describes one HTTP call for a transport: the target server, the method, an optional body, a
 * reader that turns the response into a ResponseOutcome, and the options. The options carry the
 * retry count, a listener told of each retry, proxies, the HTTPS trust flag, connect and read
 * timeouts, and extra headers.
 */
package com.torronix.scan.transport.request;

import com.torronix.enterprise.common.http.HttpHeaderPair;
import com.torronix.scan.transport.ServerUrl;
import com.torronix.scan.transport.result.PayloadException;
import com.torronix.scan.transport.result.ReadException;
import com.torronix.scan.transport.result.ResponseBody;
import com.torronix.scan.transport.result.ResponseOutcome;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

public final class HttpRequest<T> {
    public final ServerUrl server;
    public final Method method;
    public final Optional<RequestBody> body;
    /**
     * Applied to the response. UploadClient's read is one example: it maps the status and body
     * text into an outcome or throws.
     */
    public final Reader<T> reader;
    public final Options options;

    public HttpRequest(ServerUrl server, Method method, Optional<RequestBody> body, Reader<T> reader, Options options) {
        this.server = server;
        this.method = method;
        this.body = body;
        this.reader = reader;
        this.options = options;
    }

    public enum Method {
        GET(false),
        POST(true);

        /**
         * Only POST is marked as allowing a body; GET is not.
         */
        public final boolean mayHaveBody;

        Method(boolean mayHaveBody) {
            this.mayHaveBody = mayHaveBody;
        }
    }

    public interface Reader<T> {
        /**
         * May throw ReadException for an I/O error while reading, or PayloadException for a
         * response it can't interpret.
         */
        ResponseOutcome<T> read(ResponseBody body) throws ReadException, PayloadException;
    }

    public interface RetryListener {
        void onRetry(String reason, int retriesLeft);
    }

    public static final class Options {
        public final int retries;
        public final RetryListener retryListener;
        /**
         * Each entry can decide for itself which URLs it serves through ProxySettings.matches.
         */
        public final List<ProxySettings> proxies;
        public final boolean httpsRequiresTrust;
        public final Duration connectTimeout;
        public final Duration readTimeout;
        /**
         * UploadClient fills this list with the user's headers plus its token and hash headers.
         */
        public final List<HttpHeaderPair> headers;

        public Options(int retries, RetryListener retryListener, List<ProxySettings> proxies, boolean httpsRequiresTrust,
                       Duration connectTimeout, Duration readTimeout, List<HttpHeaderPair> headers) {
            this.retries = retries;
            this.retryListener = retryListener;
            this.proxies = proxies;
            this.httpsRequiresTrust = httpsRequiresTrust;
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
            this.headers = headers;
        }
    }
}
