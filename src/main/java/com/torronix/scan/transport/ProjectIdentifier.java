/*
 * Wraps a project identifier string as a value with record equality.
 */
package com.torronix.scan.transport;

public record ProjectIdentifier(String value) {
}
