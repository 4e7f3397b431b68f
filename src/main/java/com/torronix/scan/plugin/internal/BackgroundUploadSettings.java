package com.torronix.scan.plugin.internal;

// Settings of the upload process, given as system properties (java -Dkey=value).
public final class BackgroundUploadSettings {

    private BackgroundUploadSettings() {
    }

    public static boolean isEnabled(String key) {
        return Boolean.getBoolean(key);
    }

    public static Long getLong(String key, Long defaultValue) {
        return Long.getLong(key, defaultValue);
    }
}
