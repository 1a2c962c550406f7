/*
 * A plain bean filled from one row by DmnDeploymentResourceRepository.
 */
package com.welvaren.dmn.engine.domain.entity;

/**
 * A resource (DMN XML) of a DMN deployment (row of DMN_DEPLOYMENT_RESOURCE).
 */
public class DmnDeploymentResource {

    protected Long id;
    /**
     * Matches DmnDecisionTable's resourceName within the same deployment.
     */
    protected String name;
    protected Long deploymentId;
    /**
     * The whole resource content; the getter returns this same array, and getResourceAsStream
     * wraps it in a new stream on each call.
     */
    protected byte[] resourceBytes;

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

    public Long getDeploymentId() {
        return deploymentId;
    }

    public void setDeploymentId(Long deploymentId) {
        this.deploymentId = deploymentId;
    }

    public byte[] getResourceBytes() {
        return resourceBytes;
    }

    public void setResourceBytes(byte[] resourceBytes) {
        this.resourceBytes = resourceBytes;
    }
}
