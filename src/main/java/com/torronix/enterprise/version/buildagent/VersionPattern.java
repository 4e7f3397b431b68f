package com.torronix.enterprise.version.buildagent;

import java.util.regex.Pattern;

final class VersionPattern {

    // Dotted numbers with an optional qualifier, as in 3.9.6 or 8.5-rc-1.
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)*([-+.][\\w.+-]+)?");

    private VersionPattern() {
    }

    static String check(String version) {
        if (!VERSION.matcher(version).matches()) {
            throw new IllegalArgumentException("Invalid version: " + version);
        }
        return version;
    }
}
