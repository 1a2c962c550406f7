/*
 * Maps a tenant's named REST endpoint to a row: scheme, host, port and path, an optional link to
 * stored basic-auth credentials, and request headers as JSON text. The scheme is stored by enum
 * name. The credentials and the audit users are many-to-one joins, while the tenant is a plain id.
 * The audit fields have setters only. A delete stamps the time and the user instead of removing
 * the row.
 */
package com.welvaren.domain.idm;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A REST endpoint of a tenant (protocol, host, port, path, optional basic auth and request headers
 * as JSON) that REST call tasks use by id or name. A deleted configuration keeps its row with the
 * time it was deleted.
 */
@Entity
@Table(name = "IDM_ENDPOINT_CONFIG")
public class EndpointConfiguration {

    /**
     * Assigned by the identity column on insert and null before the entity is persisted; there is
     * no setter.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long tenantId;

    private String name;

    /**
     * Stored by constant name (HTTP or HTTPS), not by the lower-case scheme string the enum also
     * carries.
     */
    @Enumerated(EnumType.STRING)
    private EndpointProtocol protocol;

    private String host;

    /**
     * Kept as a string, so no numeric range check happens here, and an empty or null value is
     * stored as given.
     */
    private String port;

    private String path;

    /**
     * Null when the endpoint needs no basic auth. The referenced entry may itself be marked
     * deleted, and this mapping does not check for that.
     */
    @ManyToOne
    @JoinColumn(name = "basic_auth_id")
    private EndpointBasicAuth basicAuth;

    /**
     * JSON text held in a large-object column; it is not parsed or validated here.
     */
    @Lob
    private String requestHeaders;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastUpdated;

    @ManyToOne
    @JoinColumn(name = "last_updated_by")
    private User lastUpdatedBy;

    /**
     * Null while the configuration is in use; a value marks it deleted.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date deleted;

    @ManyToOne
    @JoinColumn(name = "deleted_by")
    private User deletedBy;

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

    public EndpointProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(EndpointProtocol protocol) {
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

    public EndpointBasicAuth getBasicAuth() {
        return basicAuth;
    }

    public void setBasicAuth(EndpointBasicAuth basicAuth) {
        this.basicAuth = basicAuth;
    }

    public String getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(String requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setLastUpdatedBy(User lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

    public void setDeleted(Date deleted) {
        this.deleted = deleted;
    }

    public void setDeletedBy(User deletedBy) {
        this.deletedBy = deletedBy;
    }
}
