/*
 * A JPA entity for RT_FORM storing a deployed form's name, description and definition JSON, the
 * ids of its app deployment, tenant and stencil set, and creation data. SavedForm and
 * SubmittedForm rows point to it through form_id, so a Form is the shared target that per-task
 * values refer to.
 */
package com.welvaren.domain.runtime;

import com.welvaren.domain.idm.User;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A form deployed at run time, as part of an app deployment. The definition is the form's JSON
 * (a FormDefinitionRepresentation).
 */
@Entity
@Table(name = "RT_FORM")
public class Form {

    /**
     * Identity-generated with no setter, so the id comes only from the database.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String description;

    /**
     * A plain id, not a relation to RuntimeAppDeployment, so loading a Form never loads its
     * deployment.
     */
    private Long appDeploymentId;

    private Long tenantId;

    private Long stencilSetId;

    /**
     * A large object in a column explicitly named definition; the JSON is kept as text and is not
     * parsed or checked here.
     */
    @Lob
    @Column(name = "definition")
    private String definition;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    /**
     * An eager many-to-one by default, joined through created_by.
     */
    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

    public Long getId() {
        return id;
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

    public Long getStencilSetId() {
        return stencilSetId;
    }

    public void setStencilSetId(Long stencilSetId) {
        this.stencilSetId = stencilSetId;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }
}
