/*
 * A JPA entity for RT_RUNTIME_DOCUMENT_TEMPLATE with a template's name, MIME type, content store
 * key, owning process definition, tenant and creation time. Unlike DocumentTemplate, it keeps no
 * creator and no model id, and it ties the row to a process definition by that definition's string
 * id.
 */
package com.welvaren.domain.runtime;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The copy of a document template that a deployed process definition uses; its bytes live in the
 * content store under contentStoreId.
 */
@Entity
@Table(name = "RT_RUNTIME_DOCUMENT_TEMPLATE")
public class RuntimeDocumentTemplate {

    /**
     * Identity-generated on insert, but it can also be set through setId.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String mimeType;

    /**
     * Only the key is stored; the template bytes must be read from the content store with it.
     */
    private String contentStoreId;

    /**
     * A plain string id, not a relation, so JPA cascades nothing to or from the process
     * definition.
     */
    private String processDefinitionId;

    private Long tenantId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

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

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(String processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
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
