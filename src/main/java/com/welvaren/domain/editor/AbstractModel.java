/*
 * Declares the columns shared by the model table and the model history table; as a mapped
 * superclass it has no table of its own, and each concrete subclass maps these fields into its own
 * table. Two fields are many-to-one references to users, and the remaining ids are stored as plain
 * values.
 */
package com.welvaren.domain.editor;

import com.welvaren.domain.idm.User;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Fields shared by a stored editor model and its history entries. modelType: 0 BPMN process,
 * 1 step-based process, 2 form, 3 app, 4 decision table, 5 data model.
 */
@MappedSuperclass
public abstract class AbstractModel {

    /**
     * Generated by an identity column on insert, but also settable.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String description;

    /**
     * Maps to the column model_comment rather than a column named after the field.
     */
    @Column(name = "model_comment")
    private String comment;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    /**
     * Eager many-to-one reference to a user, joined through created_by; lastUpdatedBy below works
     * the same way through last_updated_by.
     */
    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastUpdated;

    @ManyToOne
    @JoinColumn(name = "last_updated_by")
    private User lastUpdatedBy;

    /**
     * A primitive, so a new instance starts at 0 until set, unlike the nullable Integer modelType.
     */
    private int version;

    /**
     * The editor's JSON is stored as one large-object text column.
     */
    @Lob
    private String modelEditorJson;

    private Integer modelType;

    /**
     * tenantId, referenceId and stencilSetId are plain numbers, not mapped relations, so nothing
     * in this mapping joins or checks them.
     */
    private Long tenantId;

    private Long referenceId;

    private Long stencilSetId;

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

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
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

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public User getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    public void setLastUpdatedBy(User lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getModelEditorJson() {
        return modelEditorJson;
    }

    public void setModelEditorJson(String modelEditorJson) {
        this.modelEditorJson = modelEditorJson;
    }

    public Integer getModelType() {
        return modelType;
    }

    public void setModelType(Integer modelType) {
        this.modelType = modelType;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Long getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(Long referenceId) {
        this.referenceId = referenceId;
    }

    public Long getStencilSetId() {
        return stencilSetId;
    }

    public void setStencilSetId(Long stencilSetId) {
        this.stencilSetId = stencilSetId;
    }

}
