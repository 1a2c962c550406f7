/*
 * Copies a stored document template into a view object for the REST layer. The constructor reads
 * each value from the entity once, asks the content type mapper for the simple type of the
 * template's MIME type, and wraps the creator, if any, in a light user view. There are no setters,
 * so after construction only code in this package or a subclass can change the values.
 */
package com.welvaren.model.runtime;

import com.welvaren.domain.runtime.DocumentTemplate;
import com.welvaren.model.component.SimpleContentTypeMapper;
import com.welvaren.model.idm.LightUserRepresentation;

import java.util.Date;

/**
 * A document template as a client sees it, with the simple type of its content.
 */
public class DocumentTemplateRepresentation {

    protected Long id;
    protected String name;
    protected String mimeType;
    protected String simpleType;
    protected Long tenantId;
    protected Long modelId;
    protected Date created;
    protected LightUserRepresentation createdBy;

    /**
     * Leaves every field null.
     */
    public DocumentTemplateRepresentation() {
    }

    public DocumentTemplateRepresentation(DocumentTemplate documentTemplate, SimpleContentTypeMapper contentTypeMapper) {
        this.id = documentTemplate.getId();
        this.name = documentTemplate.getName();
        this.mimeType = documentTemplate.getMimeType();
        // The simple type is worked out once, here; nothing recomputes it if mimeType is changed
        // later.
        this.simpleType = contentTypeMapper.getSimpleType(documentTemplate.getMimeType());
        this.tenantId = documentTemplate.getTenantId();
        this.modelId = documentTemplate.getModelId();
        this.created = documentTemplate.getCreated();
        // A template with no recorded creator keeps createdBy null instead of getting a light user
        // built from null.
        if (documentTemplate.getCreatedBy() != null) {
            this.createdBy = new LightUserRepresentation(documentTemplate.getCreatedBy());
        }
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getSimpleType() {
        return simpleType;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Date getCreated() {
        return created;
    }

    public LightUserRepresentation getCreatedBy() {
        return createdBy;
    }
}
