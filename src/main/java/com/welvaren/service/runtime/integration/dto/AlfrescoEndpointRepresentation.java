/*
 * Carries a content repository endpoint's settings between an AlfrescoEndpoint entity and clients.
 * The entity constructor fills the stored settings, and the no-argument constructor starts with
 * every field null. The secret and accountUsername are filled only through their setters, so a
 * representation built from an entity has neither until a caller sets them.
 */
package com.welvaren.service.runtime.integration.dto;

import com.welvaren.domain.integration.AlfrescoEndpoint;
import com.welvaren.model.common.AbstractRepresentation;

import java.util.Date;

/**
 * A content repository endpoint as sent to and received from clients. accountUsername is the
 * current user's account name at the repository, when asked for. The secret is only ever read
 * from requests; it is not copied out of an entity.
 */
public class AlfrescoEndpointRepresentation extends AbstractRepresentation {

    protected Long id;
    protected String name;
    /**
     * The application tenant as a Long, read from the entity's getTenantId; it is unrelated to the
     * String alfrescoTenantId below, and neither is derived from the other here.
     */
    protected Long tenantId;
    protected String version;
    protected String authenticationType;
    protected String alfrescoTenantId;
    protected String repositoryUrl;
    protected String shareUrl;
    protected String secret;
    /**
     * The constructor stores the Date objects the entity getters return. The getters and setters
     * pass those same objects out and in without copying, so changing one changes what this
     * representation holds.
     */
    protected Date lastUpdated;
    protected Date created;
    protected String sitesFolder;
    protected String accountUsername;

    /**
     * Leaves all thirteen fields null; values arrive only through the setters.
     */
    public AlfrescoEndpointRepresentation() {
    }

    /**
     * Copies eleven fields from the entity. The secret and accountUsername are not among them, so
     * a caller that needs the account name must set it afterwards.
     */
    public AlfrescoEndpointRepresentation(AlfrescoEndpoint endpoint) {
        this.id = endpoint.getId();
        this.name = endpoint.getName();
        this.tenantId = endpoint.getTenantId();
        this.version = endpoint.getVersion();
        this.authenticationType = endpoint.getAuthenticationType();
        this.alfrescoTenantId = endpoint.getAlfrescoTenantId();
        this.repositoryUrl = endpoint.getRepositoryUrl();
        this.shareUrl = endpoint.getShareUrl();
        this.lastUpdated = endpoint.getLastUpdated();
        this.created = endpoint.getCreated();
        this.sitesFolder = endpoint.getSitesFolder();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    /**
     * Returns only what setSecret put in; on an instance built from an entity it is null.
     */
    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getSitesFolder() {
        return sitesFolder;
    }

    public void setSitesFolder(String sitesFolder) {
        this.sitesFolder = sitesFolder;
    }

    /**
     * Stays null unless a caller sets it, on both construction paths.
     */
    public String getAccountUsername() {
        return accountUsername;
    }

    public void setAccountUsername(String accountUsername) {
        this.accountUsername = accountUsername;
    }
}
