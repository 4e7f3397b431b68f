/*
 * Names the proxy protocols; value gives the lowercase scheme string that ProxySettings.matches
 * compares with a URL's protocol.
 */
package com.torronix.scan.transport.request;

public enum ProxyProtocol {

    HTTP("http"),
    HTTPS("https"),
    SOCKS("socks");

    private final String value;

    ProxyProtocol(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
