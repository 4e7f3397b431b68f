/*
 * Wraps a build tool version string; parse rejects text failing VersionPattern.check with
 * IllegalArgumentException, and toString returns the bare text.
 */
package com.torronix.enterprise.version.buildagent;

public record BuildToolVersion(String version) {

    public static BuildToolVersion parse(String version) {
        return new BuildToolVersion(VersionPattern.check(version));
    }

    @Override
    public String toString() {
        return version;
    }
}
