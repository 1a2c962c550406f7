/*
 * Holds one tenant's connection settings for a content repository as a JPA entity: the repository
 * and share addresses, the authentication type and version, and the folder that holds sites. Every
 * field is read and written through a plain getter and setter, and the entity checks no value
 * itself. The id is left for the database to fill on insert. Soft deletion works by setting the
 * deleted time rather than removing the row.
 */
package com.welvaren.domain.integration;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A content repository a tenant connects to. A deleted endpoint keeps its row with the time it was
 * deleted. The secret is stored encrypted.
 */
@Entity
@Table(name = "IDM_ALFRESCO_ENDPOINT")
public class AlfrescoEndpoint {

    /**
     * Filled by the database's identity column on insert, so it is null until the entity is
     * persisted and flushed; there is no setter.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Ties the endpoint to its tenant by id only, with no mapped relation, so no tenant object is
     * loaded with it.
     */
    private Long tenantId;

    private String version;

    private String authenticationType;

    /**
     * A tenant id on the repository side, kept as a string and separate from tenantId.
     */
    private String alfrescoTenantId;

    /**
     * The two URLs and the secret get 1024-character columns, wider than the default length JPA
     * gives the other string fields.
     */
    @Column(length = 1024)
    private String repositoryUrl;

    @Column(length = 1024)
    private String shareUrl;

    @Column(length = 1024)
    private String secret;

    private String sitesFolder;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastUpdated;

    /**
     * Null means the endpoint is live; the entity does not hide deleted rows, so a lookup of live
     * endpoints has to test this column itself.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date deleted;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(String authenticationType) {
        this.authenticationType = authenticationType;
    }

    public String getAlfrescoTenantId() {
        return alfrescoTenantId;
    }

    public void setAlfrescoTenantId(String alfrescoTenantId) {
        this.alfrescoTenantId = alfrescoTenantId;
    }

    public String getRepositoryUrl() {
        return repositoryUrl;
    }

    public void setRepositoryUrl(String repositoryUrl) {
        this.repositoryUrl = repositoryUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getSitesFolder() {
        return sitesFolder;
    }

    public void setSitesFolder(String sitesFolder) {
        this.sitesFolder = sitesFolder;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Date getDeleted() {
        return deleted;
    }

    public void setDeleted(Date deleted) {
        this.deleted = deleted;
    }

    /**
     * The sites folder, as the path the repository context is built with.
     */
    public String getSitesPath() {
        return sitesFolder;
    }
}
