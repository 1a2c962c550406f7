/*
 * A JPA entity for RT_DOCUMENT_TEMPLATE describing a template file: its name, MIME type, the key
 * of its bytes in the content store, its owner ids, and who created it and when. The bytes
 * themselves are not mapped here, so readers must fetch them from the content store using
 * contentStoreId.
 */
package com.welvaren.domain.runtime;

import com.welvaren.domain.idm.User;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A Word template for document generation, owned by a tenant (tenantId) or by a model (modelId);
 * its bytes live in the content store under contentStoreId.
 */
@Entity
@Table(name = "RT_DOCUMENT_TEMPLATE")
public class DocumentTemplate {

    /**
     * Generated by the database identity column on insert; a public setter also exists.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String mimeType;

    private String contentStoreId;

    /**
     * Tenant and model owners are plain ids with no mapped relation, so nothing in this entity
     * makes sure exactly one of them is set.
     */
    private Long tenantId;

    private Long modelId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    /**
     * A many-to-one relation, eagerly fetched by the JPA default and joined through the created_by
     * column.
     */
    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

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

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getContentStoreId() {
        return contentStoreId;
    }

    public void setContentStoreId(String contentStoreId) {
        this.contentStoreId = contentStoreId;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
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
