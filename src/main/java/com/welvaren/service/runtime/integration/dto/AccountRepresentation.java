package com.welvaren.service.runtime.integration.dto;

import com.welvaren.model.common.AbstractRepresentation;

/**
 * One of the current user's integration accounts: the service id, a display name, whether the
 * user has authorized it, whether Box metadata may be used, and where to authorize it.
 */
public class AccountRepresentation extends AbstractRepresentation {

    protected String serviceId;
    protected String name;
    protected boolean authorized;
    protected Boolean metaDataAllowed;
    protected String authorizationUrl;

    public AccountRepresentation(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public Boolean getMetaDataAllowed() {
        return metaDataAllowed;
    }

    public void setMetaDataAllowed(Boolean metaDataAllowed) {
        this.metaDataAllowed = metaDataAllowed;
    }

    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

    public void setAuthorizationUrl(String authorizationUrl) {
        this.authorizationUrl = authorizationUrl;
    }
}
