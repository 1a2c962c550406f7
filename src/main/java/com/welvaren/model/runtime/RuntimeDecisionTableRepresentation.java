/*
 * Copies the listing data of a DMN decision table entity into a view: identity, key, description,
 * version, deployment and tenant. There are no setters, so the values stay as the entity gave them
 * at construction.
 */
package com.welvaren.model.runtime;

import com.welvaren.dmn.engine.domain.entity.DmnDecisionTable;

/**
 * A deployed decision table as the REST layer lists it, without its DMN.
 */
public class RuntimeDecisionTableRepresentation {

    protected Long id;
    protected String name;
    protected String key;
    protected String description;
    /**
     * Boxed, so it is null when the no-arg constructor is used.
     */
    protected Integer version;
    protected Long deploymentId;
    /**
     * Held as a String here, while the other views in this package hold a Long tenant id.
     */
    protected String tenantId;

    public RuntimeDecisionTableRepresentation() {
    }

    /**
     * The entity must be non-null. Each value is copied once and never refreshed.
     */
    public RuntimeDecisionTableRepresentation(DmnDecisionTable decisionTable) {
        this.id = decisionTable.getId();
        this.name = decisionTable.getName();
        this.key = decisionTable.getKey();
        this.description = decisionTable.getDescription();
        this.version = decisionTable.getVersion();
        this.deploymentId = decisionTable.getDeploymentId();
        this.tenantId = decisionTable.getTenantId();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    public Integer getVersion() {
        return version;
    }

    public Long getDeploymentId() {
        return deploymentId;
    }

    public String getTenantId() {
        return tenantId;
    }
}
