/*
 * Wraps an agent version string; parse rejects text failing VersionPattern.check with
 * IllegalArgumentException, and toString returns the bare text.
 */
package com.torronix.enterprise.version.buildagent;

public record BuildAgentVersion(String version) {

    public static BuildAgentVersion parse(String version) {
        return new BuildAgentVersion(VersionPattern.check(version));
    }

    @Override
    public String toString() {
        return version;
    }
}
