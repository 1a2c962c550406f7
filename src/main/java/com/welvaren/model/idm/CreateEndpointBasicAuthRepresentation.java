/*
 * Plain request bean for a basic-auth entry with tenant, name, username and password, all filled
 * through setters and read back unchanged.
 */
package com.welvaren.model.idm;

/**
 * The request to create or update a basic-auth entry; the password is plain text here.
 */
public class CreateEndpointBasicAuthRepresentation {

    protected Long tenantId;
    protected String name;
    protected String username;
    /**
     * Only this request type carries the password; EndpointBasicAuthRepresentation, which the
     * client gets back, has no such field.
     */
    protected String password;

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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
