/*
 * Declares the columns shared by the script file entities as a mapped superclass without a table
 * of its own. The file's content is not stored here: contentStoreId and contentSize describe
 * content held elsewhere. createdBy is the only mapped relation.
 */
package com.welvaren.domain.editor;

import com.welvaren.domain.idm.User;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A script file as the stencil-set code reads it: an editor script file or its run-time copy.
 * scriptType 1 is a stencil's own file, 2 the merged libraries, 3 the merged controllers.
 */
@MappedSuperclass
public abstract class AbstractScriptFile {

    /**
     * Generated by an identity column on insert, but also settable.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String filename;

    private Integer scriptType;

    private Long tenantId;

    /**
     * A nullable Long, unlike the primitive int version of models and stencil sets.
     */
    private Long version;

    /**
     * Key under which the file's content is stored outside this table.
     */
    private String contentStoreId;

    private Long contentSize;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    /**
     * Many-to-one reference to a user, joined through created_by.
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

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Integer getScriptType() {
        return scriptType;
    }

    public void setScriptType(Integer scriptType) {
        this.scriptType = scriptType;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public String getContentStoreId() {
        return contentStoreId;
    }

    public void setContentStoreId(String contentStoreId) {
        this.contentStoreId = contentStoreId;
    }

    public Long getContentSize() {
        return contentSize;
    }

    public void setContentSize(Long contentSize) {
        this.contentSize = contentSize;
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
