/*
 * Logs to a given print stream, one line per message: info prints the message unchanged, and error
 * prefixes it with "ERROR: ".
 */
package com.torronix.scan.plugin.internal.logging;

import java.io.PrintStream;

public final class ConsoleLogger implements Logger {

    private final PrintStream out;

    public ConsoleLogger(PrintStream out) {
        this.out = out;
    }

    @Override
    public void info(String message) {
        out.println(message);
    }

    @Override
    public void error(String message) {
        out.println("ERROR: " + message);
    }
}
