/*
 * Sends an HttpRequest over HttpURLConnection and turns connection errors, read errors and
 * redirect problems into failed RequestResults rather than exceptions. send retries retryable
 * failures, and each attempt follows redirects by hand up to MAX_REDIRECTS. Each hop picks a
 * direct or proxied Connector, whose Configurer lambda applies TLS, timeouts, headers and body
 * before connecting. sendOnce signals a redirect by throwing HttpRetryException with the Location
 * header, which the redirect loop catches. The static initializer and the proxy Authenticator
 * change JVM-wide state that every connection in the process shares.
 */
package com.torronix.scan.transport;

import com.torronix.enterprise.util.text.Strings;
import com.torronix.scan.transport.request.HttpRequest;
import com.torronix.scan.transport.request.ProxyProtocol;
import com.torronix.scan.transport.request.ProxySettings;
import com.torronix.scan.transport.request.RequestBody;
import com.torronix.scan.transport.result.ErrorClassifier;
import com.torronix.scan.transport.result.Failure;
import com.torronix.scan.transport.result.PayloadException;
import com.torronix.scan.transport.result.ReadException;
import com.torronix.scan.transport.result.RequestContext;
import com.torronix.scan.transport.result.RequestResult;
import com.torronix.scan.transport.result.ResponseBody;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class HttpTransport {

    static {
        // Set when the class loads and applied to every HttpURLConnection in the JVM; with
        // keep-alive off, connections are not reused, so each request and redirect hop opens a new
        // one.
        System.setProperty("http.keepAlive", "false");

        // Re-enable all authentication schemes for proxy tunneling.
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
    }

    // Limit maximum number of auto follows for redirects.
    private static final int MAX_REDIRECTS = 5;

    /**
     * Runs at most options.retries + 1 attempts: with retries = 2, a request whose first two
     * attempts fail retryably gets a third and final try.
     */
    public <T> RequestResult<T> send(HttpRequest<T> request) {
        return sendWithRetries(request, request.options.retries);
    }

    /**
     * Recurses once per retry, lowering the count each time; success, a failure without a cause,
     * or a non-retryable cause is returned at once. Before each new attempt the listener gets the
     * reason and the retries still left, e.g. 2 and then 1.
     */
    private static <T> RequestResult<T> sendWithRetries(HttpRequest<T> request, int retries) {
        RequestResult<T> result = sendFollowingRedirects(request);
        if (result.isFailure() && retries > 0) {
            Failure failure = result.failure();
            if (failure.cause != null && failure.cause.retryable) {
                request.options.retryListener.onRetry(failure.cause.reason, retries);
                return sendWithRetries(request, retries - 1);
            }
        }
        return result;
    }

    /**
     * Each hop gets a new RequestContext with a fresh random request id and the list of URLs
     * visited so far, so failures can report the redirect chain.
     */
    private static <T> RequestResult<T> sendFollowingRedirects(HttpRequest<T> request) {
        URL requestUrl;
        try {
            // An unusable server URI is thrown as IllegalStateException, not returned as a failed
            // result.
            requestUrl = request.server.getUri().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }

        List<URL> redirectLocations = new ArrayList<>();
        // Null only before the first pass; MAX_REDIRECTS is positive, so the loop runs at least
        // once and the final failure has a context.
        RequestContext context = null;
        int redirectCount = 0;
        // With MAX_REDIRECTS = 5, at most five requests go out; if the fifth also answers with a
        // redirect, the loop ends and the failure below is returned.
        while (redirectCount < MAX_REDIRECTS) {
            redirectLocations.add(requestUrl);

            context = new RequestContext(request.server, UUID.randomUUID().toString(), Collections.unmodifiableList(redirectLocations));
            try {
                return sendOnce(requestUrl, context, request);
            } catch (HttpRetryException redirect) {
                String redirectLocation = redirect.getLocation();
                if (redirectLocation == null) {
                    return failed(failureFor(context, new IOException("Response was a redirect without a location header")));
                } else {
                    try {
                        requestUrl = requestUrl.toURI().resolve(new URI(redirectLocation)).toURL();
                    } catch (MalformedURLException | URISyntaxException e) {
                        return failed(failureFor(context, new IOException("Response redirection location is invalid: " + e.getMessage())));
                    }
                }
            }
            redirectCount++;
        }
        // The message names the original server address, not the last redirect target.
        return failed(failureFor(context, new IOException("Maximum number of redirects reached following " + request.server.asciiString())));
    }

    /**
     * Connect and status errors become classified failures. A redirect status is handed back to
     * the loop as HttpRetryException, carrying the status message, the code and the Location
     * header, which may be null. Any other status, including errors, goes to the request's reader.
     */
    private static <T> RequestResult<T> sendOnce(URL requestUrl, RequestContext context, HttpRequest<T> request) throws HttpRetryException {
        Response response;

        try {
            response = performRequest(requestUrl, request, context);
        } catch (IOException e) {
            return failed(failureFor(context, e));
        }

        if (isRedirect(response.code)) {
            throw new HttpRetryException(response.message, response.code, response.connection.getHeaderField("Location"));
        } else {
            // The body is closed after the reader returns or throws. A PayloadException's error is
            // used as is, a ReadException's error is classified first, and any other exception
            // becomes the failure directly.
            try (ResponseBody body = new ResponseBody(context, response.code, response.connection)) {
                return RequestResult.of(context, request.reader.read(body));
            } catch (PayloadException e) {
                return failed(Failure.of(context, e.getError()));
            } catch (ReadException e) {
                return failed(failureFor(context, e.getError()));
            } catch (Exception e) {
                return failed(Failure.of(context, e));
            }
        }
    }

    /**
     * Opens a connection either directly or through a proxy, lets the Configurer set it up, then
     * connects and reports the status.
     */
    interface Connector {
        Response request(Configurer configurer) throws IOException;

        /**
         * Applied by configureAndConnect just before connect, so it may still set request
         * properties and write the body.
         */
        interface Configurer {
            void configure(HttpURLConnection connection) throws IOException;
        }
    }

    /**
     * Keeps the connection alongside the status so the Location header and the response body can
     * be read from it afterwards.
     */
    final static class Response {
        final HttpURLConnection connection;

        final int code;
        final String message;

        Response(HttpURLConnection connection, int code, String message) {
            this.code = code;
            this.message = message;
            this.connection = connection;
        }

    }

    /**
     * Used for raw exceptions, which ErrorClassifier turns into an error value; sendOnce calls
     * Failure.of directly when it already holds one.
     */
    private static Failure failureFor(RequestContext context, Exception e) {
        return Failure.of(context, ErrorClassifier.classify(e));
    }

    private static <T> RequestResult<T> failed(Failure f) {
        return RequestResult.of(f);
    }

    /**
     * Builds the per-request setup as a Configurer and runs it through the connector chosen for
     * this URL. TLS settings come first, then redirect handling, timeouts, method and headers, and
     * finally the body, which is written during configuration before configureAndConnect calls
     * connect.
     */
    private static Response performRequest(URL requestUrl, HttpRequest<?> request, RequestContext context) throws IOException {
        return connectorFor(requestUrl, request.options.proxies).request(connection -> {
            TlsVerification.of(request.options.httpsRequiresTrust).apply(connection);

            // Automatic following is off so that 3xx statuses reach isRedirect and every hop
            // counts against MAX_REDIRECTS.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout((int) request.options.connectTimeout.toMillis());
            connection.setReadTimeout((int) request.options.readTimeout.toMillis());
            connection.setUseCaches(false);

            connection.setRequestMethod(request.method.name());

            // The id comes from the hop's context, so each redirect hop sends its own
            // X-Request-Id.
            connection.addRequestProperty("X-Request-Id", context.requestId);
            connection.addRequestProperty("Accept-Encoding", "gzip");
            // User headers are added after the defaults with addRequestProperty, so a repeated
            // name adds another value instead of replacing the earlier one.
            request.options.headers.forEach(header -> connection.addRequestProperty(header.name(), header.value()));

            if (request.body.isPresent()) {
                RequestBody requestBody = request.body.get();

                connection.addRequestProperty("Content-Type", requestBody.contentType);
                requestBody.contentEncoding.ifPresent(encoding -> connection.addRequestProperty("Content-Encoding", encoding));
                connection.setDoOutput(true);
                // Streams the body with a fixed Content-Length equal to content.length(); writeTo
                // must write exactly that many bytes.
                connection.setFixedLengthStreamingMode(requestBody.content.length());

                try (OutputStream outputStream = connection.getOutputStream()) {
                    requestBody.content.writeTo(outputStream);
                }
            } else if (request.method.mayHaveBody) {
                connection.setDoOutput(true);
                connection.getOutputStream().close();
            }
        });
    }

    /**
     * Only 301, 302, 303, 307 and 308 count; other statuses such as 304 go to the reader as
     * ordinary responses.
     */
    private static boolean isRedirect(int responseCode) {
        return responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
            responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
            responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
            responseCode == 307 /* Temporary redirect */ ||
            responseCode == 308 /* Permanent redirect */;
    }

    /**
     * Maps httpsRequiresTrust to a socket factory and a hostname policy. of(true) gives REQUIRED,
     * which uses the JVM default SSL context; of(false) gives NOT_REQUIRED, which accepts any
     * server certificate chain and any host name.
     */
    @SuppressFBWarnings(value = {"SECWHV", "SECWTM"}, justification = "Using untrusted SSL is an explicit opt-in")
    public enum TlsVerification {

        REQUIRED(false),
        NOT_REQUIRED(true);

        private final boolean allowUntrusted;
        // Built once per constant when the enum is initialised, then shared by every connection
        // that uses that constant.
        private final SSLSocketFactory socketFactory;

        static TlsVerification of(boolean httpsRequiresTrust) {
            return httpsRequiresTrust ? REQUIRED : NOT_REQUIRED;
        }

        // Both constants are built at enum initialisation, so the accept-all context is created
        // even if only REQUIRED is used. A missing TLS algorithm or a failed init aborts
        // initialisation with a RuntimeException.
        TlsVerification(boolean allowUntrusted) {
            this.allowUntrusted = allowUntrusted;
            try {
                if (allowUntrusted) {
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, trustAllManagers(), null);
                    socketFactory = sslContext.getSocketFactory();
                } else {
                    socketFactory = SSLContext.getDefault().getSocketFactory();
                }
            } catch (KeyManagementException | NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }

        // Plain http connections are left unchanged.
        public void apply(HttpURLConnection connection) {
            if (connection instanceof HttpsURLConnection) {
                applyHttps((HttpsURLConnection) connection);
            }
        }

        private void applyHttps(HttpsURLConnection connection) {
            connection.setSSLSocketFactory(socketFactory);
            if (allowUntrusted) {
                // REQUIRED keeps the connection's default hostname verifier.
                connection.setHostnameVerifier(allowAllHostnames);
            }
        }

        // A single trust manager whose checks never throw, so any chain passes, and which returns
        // null for accepted issuers.
        private static TrustManager[] trustAllManagers() {
            return new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                    }
                }
            };
        }

        private static final HostnameVerifier allowAllHostnames = (hostname, session) -> true;
    }

    /**
     * Proxies are tried in list order, and the first one whose matches accepts the URL wins; with
     * no match, including an empty list, the connection goes direct.
     */
    private static Connector connectorFor(URL requestUrl, List<ProxySettings> proxies) {
        for (ProxySettings proxy : proxies) {
            if (proxy.matches(requestUrl)) {
                return proxiedConnector(requestUrl, proxy);
            }
        }
        return directConnector(requestUrl);
    }

    private static Connector directConnector(URL requestUrl) {
        // Proxy.NO_PROXY bypasses the JVM's default proxy selector, so system proxy settings do
        // not apply.
        return configurer -> configureAndConnect(openConnection(requestUrl, Proxy.NO_PROXY), configurer);
    }

    @SuppressFBWarnings(value = "SECSSSRFUC", justification = "Provided url is controlled")
    private static HttpURLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return asHttpConnection(url.openConnection(proxy));
    }

    private static Connector proxiedConnector(URL requestUrl, ProxySettings proxy) {
        // The target scheme picks the connector: https requests go through httpsProxyConnector,
        // and all others through httpProxyConnector.
        return isHttps(requestUrl) ? httpsProxyConnector(requestUrl, proxy) : httpProxyConnector(requestUrl, proxy);
    }

    /**
     * For a plain http target, an HTTP or HTTPS proxy gets credentials up front as a Basic
     * Proxy-Authorization header, while a SOCKS proxy gets them through the default Authenticator.
     * Nothing is added when the username is null or empty.
     */
    private static Connector httpProxyConnector(URL requestUrl, ProxySettings proxy) {
        return configurer -> {
            HttpURLConnection connection = createProxyConnection(requestUrl, proxy);
            if (!Strings.isNullOrEmpty(proxy.username)) {
                if (ProxyProtocol.SOCKS.value().equals(proxy.protocol)) {
                    installProxyAuthenticator(proxy);
                } else {
                    // A null password counts as empty, e.g. username u encodes the text "u:".
                    byte[] codedAuth = Base64.getEncoder().encode((proxy.username + ":" + Strings.nullToEmpty(proxy.password)).getBytes(StandardCharsets.UTF_8));
                    connection.addRequestProperty("Proxy-Authorization", "Basic " + new String(codedAuth, StandardCharsets.UTF_8));
                }
            }
            return configureAndConnect(connection, configurer);
        };
    }

    /**
     * For an https target, credentials go through the JVM-wide default Authenticator, which can
     * answer the proxy's challenge during tunneling; this is why the tunneling schemes property is
     * cleared above.
     */
    private static Connector httpsProxyConnector(URL requestUrl, ProxySettings proxy) {
        return configurer -> {
            if (!Strings.isNullOrEmpty(proxy.username)) {
                installProxyAuthenticator(proxy);
            }
            try {
                return configureAndConnect(createProxyConnection(requestUrl, proxy), configurer);
            } finally {
                // Clears the default Authenticator once the connection returns or throws, even
                // when this call installed none.
                Authenticator.setDefault(null);
            }
        };
    }

    private static boolean isHttps(URL requestUrl) {
        return "https".equals(requestUrl.getProtocol());
    }

    private static void installProxyAuthenticator(final ProxySettings proxy) {
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Supplies the same credentials to every prompt, whatever host or scheme asks; a
                // null password becomes an empty one.
                return new PasswordAuthentication(proxy.username, Strings.nullToEmpty(proxy.password).toCharArray());
            }
        });
    }

    /**
     * Configuration must precede connect. getResponseCode then completes the exchange, and an I/O
     * error here reaches sendOnce as a failure.
     */
    private static Response configureAndConnect(HttpURLConnection connection, Connector.Configurer configurer) throws IOException {
        configurer.configure(connection);

        connection.connect();
        return new Response(connection, connection.getResponseCode(), connection.getResponseMessage());
    }

    private static HttpURLConnection createProxyConnection(URL requestUrl, ProxySettings proxy) throws IOException {
        Proxy.Type type;
        // HTTP and HTTPS proxy protocols both use Proxy.Type.HTTP. Any other protocol throws
        // IllegalStateException, and a null host throws NullPointerException; sendOnce turns
        // neither into a failed result.
        if (ProxyProtocol.HTTP.value().equals(proxy.protocol) || ProxyProtocol.HTTPS.value().equals(proxy.protocol)) {
            type = Proxy.Type.HTTP;
        } else if (ProxyProtocol.SOCKS.value().equals(proxy.protocol)) {
            type = Proxy.Type.SOCKS;
        } else {
            throw new IllegalStateException("Invalid proxy protocol: " + proxy.protocol);
        }

        return openConnection(requestUrl, new Proxy(type, new InetSocketAddress(Objects.requireNonNull(proxy.host), proxy.port)));
    }

    private static HttpURLConnection asHttpConnection(URLConnection connection) {
        // Rejects URLs whose connection is not HTTP, such as file URLs.
        if (!(connection instanceof HttpURLConnection)) {
            throw new IllegalStateException("Expected HttpUrlConnection");
        }
        return (HttpURLConnection) connection;
    }
}
