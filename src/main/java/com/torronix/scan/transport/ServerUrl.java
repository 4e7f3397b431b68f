/*
 * Pairs an absolute URI with the ServerAddress of the server root it belongs to. of splits any URI
 * into that root and a location. resolve appends encoded path segments to the current path while
 * keeping its query. Equality uses the URI alone.
 */
package com.torronix.scan.transport;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Objects;
import java.util.StringJoiner;

public final class ServerUrl {

    public final ServerAddress server;
    public final URI uri;

    ServerUrl(ServerAddress server, URI uri) {
        this.server = server;
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }

    // A URI without path or query resolves to the server root itself.
    public static ServerUrl of(URI uri) {
        URI rootUri, resolveUri;
        try {
            rootUri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), null, null, null);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        try {
            resolveUri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), null);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        ServerAddress server = ServerAddress.fromUri(rootUri);
        return rootUri.equals(resolveUri) ?
            server.resolve() :
            new ServerUrl(server, uri);
    }

    public String asciiString() {
        return uri.toASCIIString();
    }

    public ServerUrl resolve(String... relativeParts) {
        try {
            return appendPath(encodePathSegments(relativeParts));
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Failed to create URL from " + this + ": " + Arrays.toString(relativeParts), e);
        }
    }

    private ServerUrl appendPath(String relativePart) throws URISyntaxException {
        if (relativePart.startsWith("/")) {
            relativePart = relativePart.substring(1);
        }

        String basePath = uri.getRawPath();
        if (basePath == null) {
            basePath = "/";
        }
        if (!basePath.endsWith("/")) {
            basePath += "/";
        }

        // The segments are escaped already: the single-string constructor keeps them as they are.
        String fullPath = basePath + relativePart;
        URI result = new URI(uri.getScheme() + "://" + uri.getRawAuthority() + fullPath + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        return new ServerUrl(server, result);
    }

    /**
     * A single part is encoded as a whole, while several are encoded one by one and joined with
     * slashes. An empty array yields "", so resolve() with no parts returns the base path with a
     * trailing slash added.
     */
    private static String encodePathSegments(String[] relativeParts) {
        if (relativeParts.length == 1) {
            return PathEncoder.encode(relativeParts[0]);
        } else {
            StringJoiner joiner = new StringJoiner("/");
            for (String part : relativeParts) {
                joiner.add(PathEncoder.encode(part));
            }
            return joiner.toString();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerUrl serverUrl = (ServerUrl) o;
        // The server field is not compared, so URLs with the same URI are equal whatever root
        // object they carry.
        return uri.equals(serverUrl.uri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri);
    }
}
