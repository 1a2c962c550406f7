/*
 * A JPA entity for RT_APP_DEPLOYMENT linking one app definition row to the string id of its engine
 * deployment and the numeric id of its DMN deployment. The app definition is a mapped relation;
 * the two deployment ids are plain values with no join.
 */
package com.welvaren.domain.runtime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One deployment of an app definition: the engine deployment (deploymentId) and, when the app has
 * decision tables, their DMN deployment.
 */
@Entity
@Table(name = "RT_APP_DEPLOYMENT")
public class RuntimeAppDeployment {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * An eager many-to-one by default, joined through app_definition_id; many deployments can
     * point to the same definition.
     */
    @ManyToOne
    @JoinColumn(name = "app_definition_id")
    private RuntimeAppDefinition appDefinition;

    private String deploymentId;

    /**
     * Boxed, so null (no DMN deployment recorded) stays distinct from an id of 0.
     */
    private Long dmnDeploymentId;

    public Long getId() {
        return id;
    }

    public RuntimeAppDefinition getAppDefinition() {
        return appDefinition;
    }

    public void setAppDefinition(RuntimeAppDefinition appDefinition) {
        this.appDefinition = appDefinition;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public void setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
    }

    public Long getDmnDeploymentId() {
        return dmnDeploymentId;
    }

    public void setDmnDeploymentId(Long dmnDeploymentId) {
        this.dmnDeploymentId = dmnDeploymentId;
    }
}
