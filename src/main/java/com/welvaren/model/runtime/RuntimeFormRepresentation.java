/*
 * Copies a form entity's listing data (id, name, description, app deployment, tenant and creation
 * time) into a mutable view. The setters let callers build or adjust an instance field by field
 * after construction.
 */
package com.welvaren.model.runtime;

import com.welvaren.domain.runtime.Form;

import java.util.Date;

/**
 * A deployed form as the REST layer lists it, without its definition.
 */
public class RuntimeFormRepresentation {

    protected Long id;
    protected String name;
    protected String description;
    /**
     * Id of the app deployment the form came with, copied from the entity.
     */
    protected Long appDeploymentId;
    protected Long tenantId;
    protected Date created;

    /**
     * Leaves every field null.
     */
    public RuntimeFormRepresentation() {
    }

    /**
     * The form must be non-null, since every value is read from it without a check.
     */
    public RuntimeFormRepresentation(Form form) {
        this.id = form.getId();
        this.name = form.getName();
        this.description = form.getDescription();
        this.appDeploymentId = form.getAppDeploymentId();
        this.tenantId = form.getTenantId();
        this.created = form.getCreated();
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getAppDeploymentId() {
        return appDeploymentId;
    }

    public void setAppDeploymentId(Long appDeploymentId) {
        this.appDeploymentId = appDeploymentId;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
