package com.welvaren.alfrescoconnector.service;

import com.welvaren.alfrescoconnector.UserCredentials;

/**
 * Everything a call to one repository needs: its base URL (the repository web application, for
 * example http://host:8080/alfresco), the share URL, the repository version, the folder that holds
 * the sites, the service id the user's account is stored under, and the user's credentials.
 * Settings are chained with the with* methods and closed with build().
 */
public class AlfrescoContext {

    /** Used when the endpoint names no sites folder. */
    public static final String DEFAULT_SITES_FOLDER = "Sites";

    protected String endpointId;
    protected String repositoryBaseUrl;
    protected String shareBaseUrl;
    protected String version;
    protected String sitesFolderPath;
    protected String serviceId;
    protected boolean sso;
    protected UserCredentials userCredentials;

    public AlfrescoContext(String endpointId) {
        this.endpointId = endpointId;
    }

    public AlfrescoContext withRepositoryBaseUrl(String repositoryBaseUrl) {
        this.repositoryBaseUrl = repositoryBaseUrl;
        return this;
    }

    public AlfrescoContext withShareBaseUrl(String shareBaseUrl) {
        this.shareBaseUrl = shareBaseUrl;
        return this;
    }

    public AlfrescoContext withVersion(String version) {
        this.version = version;
        return this;
    }

    public AlfrescoContext withSitesFolderPath(String sitesFolderPath) {
        this.sitesFolderPath = sitesFolderPath;
        return this;
    }

    public AlfrescoContext withServiceId(String serviceId) {
        this.serviceId = serviceId;
        return this;
    }

    public AlfrescoContext withCredentials(UserCredentials userCredentials) {
        this.userCredentials = userCredentials;
        return this;
    }

    /**
     * The credentials' password is then sent as a bearer token instead of basic authentication.
     */
    public AlfrescoContext enableSSO() {
        this.sso = true;
        return this;
    }

    /**
     * Ends the chain. A trailing '/' on the base URL is dropped and a missing sites folder becomes
     * {@link #DEFAULT_SITES_FOLDER}, so the calls can append paths directly.
     */
    public AlfrescoContext build() {
        if (repositoryBaseUrl != null && repositoryBaseUrl.endsWith("/")) {
            repositoryBaseUrl = repositoryBaseUrl.substring(0, repositoryBaseUrl.length() - 1);
        }
        if (sitesFolderPath == null || sitesFolderPath.trim().isEmpty()) {
            sitesFolderPath = DEFAULT_SITES_FOLDER;
        }
        return this;
    }

    public String getEndpointId() {
        return endpointId;
    }

    public String getRepositoryBaseUrl() {
        return repositoryBaseUrl;
    }

    public String getSitesFolderPath() {
        return sitesFolderPath;
    }

    public String getServiceId() {
        return serviceId;
    }

    public boolean isSSO() {
        return sso;
    }

    public UserCredentials getUserCredentials() {
        return userCredentials;
    }
}
