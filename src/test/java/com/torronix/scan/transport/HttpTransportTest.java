/*
 * Runs HttpTransport against a real loopback HttpServer or HttpsServer started per test, covering
 * headers and bodies, gzip decoding, redirects, retries, proxies and certificate trust. Each test
 * registers one handler through start, which stores the server in the shared field so the
 * @AfterEach hook can stop it, and builds its URL from the port the server picked. Requests go
 * through send, which fixes the options the tests share and records each retry reason in the
 * retries list, so tests can assert how many retries happened.
 */
package com.torronix.scan.transport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torronix.enterprise.common.http.HttpHeaderPair;
import com.torronix.scan.transport.request.HttpRequest;
import com.torronix.scan.transport.request.Payload;
import com.torronix.scan.transport.request.ProxySettings;
import com.torronix.scan.transport.request.RequestBody;
import com.torronix.scan.transport.result.RequestResult;
import com.torronix.scan.transport.result.ResponseOutcome;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpTransportTest {

    /**
     * Port 0 lets the system pick a free port; start reads the real one back from the server after
     * it binds.
     */
    private static final InetSocketAddress LOOPBACK = new InetSocketAddress("127.0.0.1", 0);

    /**
     * Filled by the retry callback in send; JUnit's default per-method lifecycle gives each test a
     * fresh instance, so the list starts empty every time.
     */
    private final List<String> retries = new ArrayList<>();
    /**
     * Set by start and stopped after each test; it stays null when a test fails before start runs.
     */
    private HttpServer server;

    @TempDir
    Path tmp;

    @AfterEach
    void stop() {
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges, so a hung request
            // can't stall the next test.
            server.stop(0);
        }
    }

    @Test
    void sendsHeadersAndBodyAndDecodesGzipAnswer() throws Exception {
        // The handler echoes the X-Test header, the Content-Type and the request body, separated
        // by spaces, so the one answer proves all three reached the server.
        String url = "http" + start(HttpServer.create(LOOPBACK, 0), e -> answer(e, 200,
            e.getRequestHeaders().getFirst("X-Test") + " " + e.getRequestHeaders().getFirst("Content-Type") + " "
                + new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        // length must match the bytes writeTo writes: five for hello.
        Payload payload = new Payload() {
            @Override
            public int length() {
                return 5;
            }

            @Override
            public void writeTo(OutputStream out) throws IOException {
                out.write("hello".getBytes(StandardCharsets.UTF_8));
            }
        };
        RequestResult<String> result = send(url + "/up", Optional.of(new RequestBody("text/plain", Optional.empty(), payload)), List.of(), true);
        // Traced: the mapper in send prefixes the code 200, then the echo gives v (the header from
        // the options), text/plain (from RequestBody) and hello, all read back after the gzipped
        // answer is decoded.
        assertEquals("200 v text/plain hello", result.response().success.value);
    }

    @Test
    void followsRedirectsUpToTheMaximum() throws Exception {
        String url = "http" + start(HttpServer.create(LOOPBACK, 0), e -> {
            // The handler reads the server field only when a request arrives, after start has set
            // it, so the port is known by then.
            String path = e.getRequestURI().getPath();
            if (path.equals("/end")) {
                answer(e, 200, "end");
            } else {
                // /start gets the relative location end, which resolves against /start to /end;
                // /loop points at itself with an absolute URL, and /bad carries a space, which is
                // not legal in a URI.
                e.getResponseHeaders().set("Location", path.equals("/loop") ? "http://127.0.0.1:" + server.getAddress().getPort() + "/loop"
                    : path.equals("/bad") ? "/a b" : "end");
                answer(e, 302, "moved");
            }
        });
        assertEquals("200 end", send(url + "/start", Optional.empty(), List.of(), true).response().success.value);
        RequestResult<String> loop = send(url + "/loop", Optional.empty(), List.of(), true);
        // The loop never reaches /end, so the transport gives up with an error rather than a
        // response.
        assertTrue(loop.error().get().message.contains("Maximum number of redirects reached"), loop.error().get().message);
        RequestResult<String> bad = send(url + "/bad", Optional.empty(), List.of(), true);
        assertTrue(bad.error().get().message.contains("Response redirection location is invalid"), bad.error().get().message);
        // Neither the followed redirects nor the redirect errors call the retry callback.
        assertEquals(List.of(), retries);
    }

    @Test
    void retriesRefusedConnections() throws Exception {
        int port;
        // Binding to port 0 and closing at once yields a port with nothing listening, so
        // connecting to it is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        RequestResult<String> result = send("http://127.0.0.1:" + port + "/", Optional.empty(), List.of(), true);
        assertTrue(result.error().get().message.contains("ConnectException"), result.error().get().message);
        // Two retry reasons, matching the 2 passed first to Options in send.
        assertEquals(2, retries.size());
    }

    @Test
    void sendsThroughMatchingProxyWithCredentials() throws Exception {
        List<String> seen = new ArrayList<>();
        start(HttpServer.create(LOOPBACK, 0), e -> {
            // The server here plays the proxy: for a proxied request it receives the full target
            // URL as the request URI, plus the Proxy-Authorization header.
            seen.add(e.getRequestURI() + " " + e.getRequestHeaders().getFirst("Proxy-Authorization"));
            answer(e, 200, "proxied");
        });
        // The last argument lists the hosts that bypass the proxy, separated by |.
        ProxySettings proxy = new ProxySettings("http", "127.0.0.1", server.getAddress().getPort(), "user", "pass", "*.internal|localhost");
        // upload.test is never contacted directly; the connection goes to the proxy at 127.0.0.1.
        assertEquals("200 proxied", send("http://upload.test/x", Optional.empty(), List.of(proxy), true).response().success.value);
        // The expected Basic value is the credential for the user and pass given above.
        assertEquals(List.of("http://upload.test/x Basic dXNlcjpwYXNz"), seen);

        // An http proxy matches only http URLs, and exclusions match regardless of case; bare
        // internal lacks the dot that *.internal requires, so it still goes through the proxy.
        assertFalse(proxy.matches(new URL("https://upload.test/x")));
        assertFalse(proxy.matches(new URL("http://ci.Build.INTERNAL/x")));
        assertFalse(proxy.matches(new URL("http://localhost/x")));
        assertTrue(proxy.matches(new URL("http://internal/x")));
        // A socks proxy with no credentials or exclusions matches both schemes.
        ProxySettings socks = new ProxySettings("socks", "h", 1080, null, null, null);
        assertTrue(socks.matches(new URL("http://upload.test/x")) && socks.matches(new URL("https://upload.test/x")));
    }

    @Test
    void refusesUntrustedCertificateOnlyWhenTrustIsRequired() throws Exception {
        Path keystore = tmp.resolve("server.p12");
        // keytool from the running JDK creates a self-signed RSA key whose certificate the default
        // trust store does not hold.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
            "-keystore", keystore.toString(), "-storepass", "secret", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore.toFile(), "secret".toCharArray()), "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are set: the server presents its certificate and asks nothing of the
        // client.
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(LOOPBACK, 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        String url = "https" + start(https, e -> answer(e, 200, "secure")) + "/";

        RequestResult<String> refused = send(url, Optional.empty(), List.of(), true);
        // A handshake failure is not retried, unlike the refused connection above.
        assertTrue(refused.error().get().message.contains("SSLHandshakeException"), refused.error().get().message);
        assertEquals(List.of(), retries);
        // With trust not required, the same self-signed server is accepted.
        assertEquals("200 secure", send(url, Optional.empty(), List.of(), false).response().success.value);
    }

    /**
     * Returns the address without its scheme so callers can prefix http or https to match the
     * server type.
     */
    private String start(HttpServer started, HttpHandler handler) {
        server = started;
        server.createContext("/", handler);
        server.start();
        return "://127.0.0.1:" + server.getAddress().getPort();
    }

    // Every request accepts gzip, so every answer is gzipped.
    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (OutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        exchange.sendResponseHeaders(code, zipped.size());
        try (OutputStream out = exchange.getResponseBody()) {
            zipped.writeTo(out);
        }
    }

    private RequestResult<String> send(String url, Optional<RequestBody> body, List<ProxySettings> proxies, boolean httpsRequiresTrust) {
        // Shared options: 2 first, retry reasons collected into retries, the given proxies, the
        // trust flag, two five-second durations and an X-Test: v header sent with each request.
        HttpRequest.Options options = new HttpRequest.Options(2, (reason, retriesLeft) -> retries.add(reason), proxies,
            httpsRequiresTrust, Duration.ofSeconds(5), Duration.ofSeconds(5), List.of(HttpHeaderPair.of("X-Test", "v")));
        // A body makes the request a POST; otherwise it is a GET.
        HttpRequest.Method method = body.isPresent() ? HttpRequest.Method.POST : HttpRequest.Method.GET;
        // The mapper turns any response, whatever its code, into a success of code and text, so
        // only transport failures show up as errors.
        return new HttpTransport().send(new HttpRequest<>(ServerUrl.of(URI.create(url)), method, body,
            response -> ResponseOutcome.success(response.code + " " + response.text()), options));
    }
}
