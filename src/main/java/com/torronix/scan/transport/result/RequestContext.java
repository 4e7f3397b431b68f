/*
 * Identifies a request for results and failures by its server URL, a request id and a list of
 * redirect URLs.
 */
package com.torronix.scan.transport.result;

import com.torronix.scan.transport.ServerUrl;

import java.net.URL;
import java.util.List;

public final class RequestContext {
    public final ServerUrl server;
    public final String requestId;
    public final List<URL> redirects;

    public RequestContext(ServerUrl server, String requestId, List<URL> redirects) {
        this.server = server;
        this.requestId = requestId;
        this.redirects = redirects;
    }
}
