/*
 * Wraps the ServerUrl of a server root and builds URLs under it, splitting path parts on slashes
 * before ServerUrl encodes them. fromUri creates a root address whose ServerUrl points back to it.
 * parse goes through ServerUrl.of, which keeps any path and query of the input. Equality and hash
 * depend only on the wrapped URL's URI.
 */
package com.torronix.scan.transport;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class ServerAddress {

    public static final Set<String> GRADLE_HOSTS = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList("scans.torronix.com", "scans-in.torronix.com")));

    private final ServerUrl address;

    private ServerAddress(ServerUrl address) {
        this.address = address;
    }

    private ServerAddress(URI address) {
        // Passes this before construction ends, so the new ServerUrl's server field refers to this
        // address.
        this.address = new ServerUrl(this, address);
    }

    public String getHost() {
        return address.uri.getHost();
    }

    public String getAsciiUrl() {
        return address.uri.toASCIIString();
    }

    public static ServerAddress parse(String serverAddress) {
        return new ServerAddress(ServerUrl.of(URI.create(serverAddress)));
    }

    static ServerAddress fromUri(URI rootAddress) {
        return new ServerAddress(rootAddress);
    }

    /**
     * No parts returns the wrapped URL itself. Otherwise every part is split on slashes, so
     * ("api/v1", "x") yields the segments api, v1 and x, each encoded on its own and joined with
     * slashes.
     */
    public ServerUrl resolve(String... pathParts) {
        if (pathParts.length == 0) {
            return address;
        } else {
            String[] paths = Arrays.stream(pathParts)
                .flatMap(path -> Arrays.stream(path.split("/")))
                .toArray(String[]::new);
            return address.resolve(paths);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerAddress that = (ServerAddress) o;
        return address.equals(that.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address);
    }

    @Override
    public String toString() {
        return "DevelocityServerAddress{" + getAsciiUrl() + '}';
    }
}
