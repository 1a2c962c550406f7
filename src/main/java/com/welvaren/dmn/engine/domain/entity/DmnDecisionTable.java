/*
 * A plain bean with no logic, filled field by field from a row by DmnDecisionTableRepository's
 * mapper and returned by DmnRepositoryService.
 */
package com.welvaren.dmn.engine.domain.entity;

/**
 * A deployed decision table (row of DMN_DECISION_TABLE): its key and version within a tenant and
 * the DMN resource of its deployment that defines it.
 */
public class DmnDecisionTable {

    /**
     * Set with getLong, so a NULL ID would read as 0.
     */
    protected Long id;
    protected String name;
    /**
     * Read from DECISION_KEY; findLatestDecisionTableByKeyAndTenantId picks the highest version
     * among the tables that share it.
     */
    protected String key;
    protected String description;
    /**
     * Boxed, so a NULL VERSION_ stays null.
     */
    protected Integer version;
    protected Long deploymentId;
    /**
     * Together with deploymentId, names the DmnDeploymentResource to pass to getResourceAsStream.
     */
    protected String resourceName;
    /**
     * Null for a table without a tenant.
     */
    protected String tenantId;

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

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Long getDeploymentId() {
        return deploymentId;
    }

    public void setDeploymentId(Long deploymentId) {
        this.deploymentId = deploymentId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
