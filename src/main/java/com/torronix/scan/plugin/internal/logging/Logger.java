/*
 * Two-level logging sink that the upload code sends info and error messages to.
 */
package com.torronix.scan.plugin.internal.logging;

public interface Logger {

    void info(String message);

    void error(String message);
}
