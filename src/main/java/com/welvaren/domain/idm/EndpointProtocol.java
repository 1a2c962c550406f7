/*
 * Lists the two endpoint schemes, each paired with its lower-case scheme string, which getProtocol
 * returns.
 */
package com.welvaren.domain.idm;

/**
 * The scheme of an endpoint configuration.
 */
public enum EndpointProtocol {

    HTTP("http"), HTTPS("https");

    private final String protocol;

    EndpointProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }
}
