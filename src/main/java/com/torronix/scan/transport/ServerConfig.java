/*
 * Value object holding what is needed to reach one server: its address, access key, project
 * identifier and flags. Proxies, the HTTPS trust flag and the user headers are grouped into
 * ConnectionSettings. Both classes compare field by field, so configs built from equal inputs are
 * equal.
 */
package com.torronix.scan.transport;

import com.torronix.scan.transport.request.ProxySettings;

import java.util.List;
import java.util.Objects;

public class ServerConfig {
    public final ServerAddress address;
    public final ConnectionSettings connectionSettings;
    public final boolean publicServer;
    public final String accessKey;
    public final ProjectIdentifier projectIdentifier;
    public final boolean edgeDiscovery;

    public ServerConfig(
        ServerAddress address,
        List<ProxySettings> proxies,
        boolean httpsRequiresTrust,
        boolean publicServer,
        Headers userSpecifiedHeaders,
        String accessKey,
        ProjectIdentifier projectIdentifier,
        boolean edgeDiscovery
    ) {
        this.address = address;
        // Connection settings are grouped so they compare and hash as one unit inside equals and
        // hashCode.
        this.connectionSettings = new ConnectionSettings(proxies, httpsRequiresTrust, userSpecifiedHeaders);
        this.publicServer = publicServer;
        this.accessKey = accessKey;
        this.projectIdentifier = projectIdentifier;
        this.edgeDiscovery = edgeDiscovery;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerConfig that = (ServerConfig) o;
        return publicServer == that.publicServer &&
            Objects.equals(address, that.address) &&
            Objects.equals(connectionSettings, that.connectionSettings) &&
            Objects.equals(accessKey, that.accessKey) &&
            Objects.equals(projectIdentifier, that.projectIdentifier) &&
            edgeDiscovery == that.edgeDiscovery;
    }

    @Override
    public int hashCode() {
        // edgeDiscovery is left out of the hash. Configs differing only in it share a hash code
        // yet compare unequal, which the equals/hashCode contract permits.
        return Objects.hash(address, connectionSettings, publicServer, accessKey, projectIdentifier);
    }

    public static class ConnectionSettings {
        /**
         * Order counts for equality, since List.equals compares elements position by position.
         */
        public final List<ProxySettings> proxies;
        public final boolean httpsRequiresTrust;
        public final Headers userSpecifiedHeaders;

        /**
         * Stores the list and the headers as given, without copying them.
         */
        ConnectionSettings(List<ProxySettings> proxies, boolean httpsRequiresTrust, Headers userSpecifiedHeaders) {
            this.proxies = proxies;
            this.httpsRequiresTrust = httpsRequiresTrust;
            this.userSpecifiedHeaders = userSpecifiedHeaders;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ConnectionSettings that = (ConnectionSettings) o;
            return httpsRequiresTrust == that.httpsRequiresTrust &&
                Objects.equals(proxies, that.proxies) &&
                Objects.equals(userSpecifiedHeaders, that.userSpecifiedHeaders);
        }

        @Override
        public int hashCode() {
            return Objects.hash(proxies, httpsRequiresTrust, userSpecifiedHeaders);
        }
    }
}
