/*
 * Posts an upload payload to the server and maps the reply to an UploadResponse. upload builds the
 * header list, the request options and an octet-stream body, then hands the request to the
 * transport with read as its reader. read turns a 2xx body that holds an absolute URI into a
 * success and a non-2xx status into an unsuccessful outcome; anything else becomes a
 * PayloadException.
 */
package com.torronix.scan.plugin.internal.upload;

import com.torronix.enterprise.common.http.HttpHeaderPair;
import com.torronix.scan.agent.common.model.upload.UploadResponse;
import com.torronix.scan.transport.HttpTransport;
import com.torronix.scan.transport.ServerConfig;
import com.torronix.scan.transport.ServerUrl;
import com.torronix.scan.transport.request.HttpRequest;
import com.torronix.scan.transport.request.Payload;
import com.torronix.scan.transport.request.RequestBody;
import com.torronix.scan.transport.result.PayloadException;
import com.torronix.scan.transport.result.ReadException;
import com.torronix.scan.transport.result.RequestResult;
import com.torronix.scan.transport.result.ResponseBody;
import com.torronix.scan.transport.result.ResponseOutcome;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

public final class UploadClient {

    public static final String TOKEN_HEADER = "X-Upload-Token";
    public static final String SHA512_HEADER = "X-Payload-SHA512";
    private static final int RETRIES = 3;

    private final HttpTransport transport;

    public UploadClient(HttpTransport transport) {
        this.transport = transport;
    }

    // The token authorizes the upload; the payload's hash lets the server check what arrived.
    public RequestResult<UploadResponse> upload(ServerConfig config, ServerUrl uploadAddress, String token, byte[] payloadSha512, Payload payload) {
        ServerConfig.ConnectionSettings settings = config.connectionSettings;
        List<HttpHeaderPair> headers = new ArrayList<>();
        // User-specified headers come first, followed by the token and the payload's SHA-512 in
        // lowercase hex; for example, the bytes {1, 2} give 0102.
        settings.userSpecifiedHeaders.forEach(headers::add);
        headers.add(HttpHeaderPair.of(TOKEN_HEADER, token));
        headers.add(HttpHeaderPair.of(SHA512_HEADER, HexFormat.of().formatHex(payloadSha512)));

        // Allows 3 retries, each one announced on standard output with its reason and the retries
        // left. The connect timeout is 10 s and the read timeout is 1 min. Proxies and the HTTPS
        // trust flag come from the server's connection settings.
        HttpRequest.Options options = new HttpRequest.Options(
            RETRIES,
            (reason, retriesLeft) -> System.out.println("Upload failed (" + reason + "), retrying; " + retriesLeft + " retries left"),
            settings.proxies,
            settings.httpsRequiresTrust,
            Duration.ofSeconds(10),
            Duration.ofMinutes(1),
            headers);
        RequestBody body = new RequestBody("application/octet-stream", Optional.empty(), payload);
        return transport.send(new HttpRequest<>(uploadAddress, HttpRequest.Method.POST, Optional.of(body), UploadClient::read, options));
    }

    // A successful answer is the address where the scan can be viewed; any other is the reason.
    private static ResponseOutcome<UploadResponse> read(ResponseBody body) throws ReadException, PayloadException {
        String text = body.text().trim();
        // The status is checked before any parsing. For example, 403 / 100 = 4, so the trimmed
        // body becomes an unsuccessful outcome that ResponseOutcome files as a rejection; a 500
        // becomes a failure.
        if (body.code / 100 != 2) {
            return ResponseOutcome.unsuccessful(body.code, text);
        }
        try {
            URI scanUrl = new URI(text);
            // A relative reference such as /s/1 parses but isn't absolute, so it falls through to
            // the PayloadException, just like text that isn't a URI at all.
            if (scanUrl.isAbsolute()) {
                return ResponseOutcome.success(new UploadResponse(scanUrl));
            }
        } catch (URISyntaxException ignore) {
        }
        throw new PayloadException("Unexpected upload response: " + text);
    }
}
