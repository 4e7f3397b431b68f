/*
 * Enumerates build tools, each holding a display name and its lower-case form, computed once with
 * the root locale so it does not depend on the default locale.
 */
package com.torronix.enterprise.version.buildagent;

import java.util.Locale;

public enum BuildTool {

    GRADLE("Gradle"),
    MAVEN("Maven"),
    BAZEL("Bazel"),
    SBT("Sbt"),
    NPM("Npm"),
    PYTHON("Python");

    private final String displayName;
    private final String lowerCaseName;

    BuildTool(String displayName) {
        this.displayName = displayName;
        this.lowerCaseName = displayName.toLowerCase(Locale.ROOT);
    }

    public String getDisplayName() {
        return displayName;
    }

}
