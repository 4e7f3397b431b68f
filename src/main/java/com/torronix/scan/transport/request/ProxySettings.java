/*
 * Describes one proxy with optional credentials and host exclusions, and decides which URLs it
 * applies to. matches checks the protocol rule first and then the excluded hosts. equals and
 * hashCode compare all six fields, including the credentials.
 */
package com.torronix.scan.transport.request;

import java.net.URL;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class ProxySettings {
    public final String protocol;
    public final String host;
    public final int port;
    public final String username;
    public final String password;
    public final String nonProxyHosts;

    public ProxySettings(String protocol, String host, int port, String username, String password, String nonProxyHosts) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.nonProxyHosts = nonProxyHosts;
    }

    // An http proxy serves http URLs, an https proxy https URLs and a socks proxy both, except for
    // the hosts in nonProxyHosts: '|'-separated patterns where '*' matches anything.
    public boolean matches(URL url) {
        if (!ProxyProtocol.SOCKS.value().equals(protocol) && !url.getProtocol().equals(protocol)) {
            return false;
        }
        // With no exclusions, every URL that passes the protocol check is proxied.
        if (nonProxyHosts == null) {
            return true;
        }
        // Each pattern is trimmed, split on '*' with limit -1 so that leading or trailing stars
        // keep their empty pieces, and the quoted pieces are rejoined with .*. For example,
        // "*.internal" matches build.internal but not internal, case-insensitively against the
        // whole host; a match means no proxy.
        return Arrays.stream(nonProxyHosts.split("\\|"))
            .map(host -> Arrays.stream(host.trim().split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")))
            .noneMatch(pattern -> Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(url.getHost()).matches());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProxySettings that = (ProxySettings) o;
        return port == that.port &&
            Objects.equals(protocol, that.protocol) &&
            Objects.equals(host, that.host) &&
            Objects.equals(username, that.username) &&
            Objects.equals(password, that.password) &&
            Objects.equals(nonProxyHosts, that.nonProxyHosts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(protocol, host, port, username, password, nonProxyHosts);
    }
}
