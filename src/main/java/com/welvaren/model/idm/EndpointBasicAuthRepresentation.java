/*
 * Copies id, tenant, name and username from a stored basic-auth entry once, in the constructor,
 * and exposes them through getters only.
 */
package com.welvaren.model.idm;

import com.welvaren.domain.idm.EndpointBasicAuth;

/**
 * A basic-auth entry as the client sees it: without the password.
 */
public class EndpointBasicAuthRepresentation {

    protected Long id;
    protected Long tenantId;
    protected String name;
    protected String username;

    /**
     * Never reads the password from the entity, so a response built from this object cannot
     * contain it.
     */
    public EndpointBasicAuthRepresentation(EndpointBasicAuth basicAuth) {
        this.id = basicAuth.getId();
        this.tenantId = basicAuth.getTenantId();
        this.name = basicAuth.getName();
        this.username = basicAuth.getUsername();
    }

    public Long getId() {
        return id;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }
}
