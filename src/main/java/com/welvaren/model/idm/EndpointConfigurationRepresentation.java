/*
 * Moves an endpoint configuration between the domain entity and the client. The entity constructor
 * flattens two linked objects into simple values: the protocol into its scheme string and the
 * basic auth into its id. It takes the request headers as a ready list from the caller. The
 * no-argument constructor and the setters serve incoming requests, and there is no setter for id.
 */
package com.welvaren.model.idm;

import com.welvaren.domain.idm.EndpointConfiguration;

import java.util.List;

/**
 * An endpoint configuration as the client sends and sees it. The protocol is the scheme name
 * ("http", "https"); the basic auth is given by its id.
 */
public class EndpointConfigurationRepresentation {

    protected Long id;
    protected Long tenantId;
    protected String name;
    protected String protocol;
    protected String host;
    /**
     * Kept as a string, so no range or number check happens here.
     */
    protected String port;
    protected String path;
    protected Long basicAuthId;
    /**
     * Not built from the entity; the caller supplies it, and it may be null.
     */
    protected List<EndpointRequestHeaderRepresentation> requestHeaders;

    public EndpointConfigurationRepresentation() {
    }

    public EndpointConfigurationRepresentation(EndpointConfiguration configuration, List<EndpointRequestHeaderRepresentation> requestHeaders) {
        this.id = configuration.getId();
        this.tenantId = configuration.getTenantId();
        this.name = configuration.getName();
        // A missing protocol stays null instead of throwing; otherwise the protocol object's own
        // getProtocol supplies the string.
        this.protocol = configuration.getProtocol() != null ? configuration.getProtocol().getProtocol() : null;
        this.host = configuration.getHost();
        this.port = configuration.getPort();
        this.path = configuration.getPath();
        // Only the id of the linked basic auth is kept, never its username or password. No link
        // gives null.
        this.basicAuthId = configuration.getBasicAuth() != null ? configuration.getBasicAuth().getId() : null;
        this.requestHeaders = requestHeaders;
    }

    public Long getId() {
        return id;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Long getBasicAuthId() {
        return basicAuthId;
    }

    public void setBasicAuthId(Long basicAuthId) {
        this.basicAuthId = basicAuthId;
    }

    public List<EndpointRequestHeaderRepresentation> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(List<EndpointRequestHeaderRepresentation> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }
}
