/*
 * Turns a related content entity into a mutable view. The constructor copies the identifying data,
 * the source, the two flags and the creation time, and gets the simple type from the given mapper
 * using the MIME type. Every field then has a setter, so callers can adjust an instance or build
 * one field by field.
 */
package com.welvaren.model.runtime;

import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.model.component.SimpleContentTypeMapper;

import java.util.Date;

/**
 * A content item related to a task or process instance, with the simple type a client uses to
 * show it.
 */
public class RelatedContentRepresentation {

    protected Long id;
    protected String name;
    protected String mimeType;
    /**
     * Derived only at construction. setMimeType does not update it, so a caller that changes the
     * MIME type must set this too.
     */
    protected String simpleType;
    /**
     * The source and its id are copied as the entity gives them; this class does not read or check
     * them.
     */
    protected String source;
    protected String sourceId;
    /**
     * Both flags are primitives, so with the no-arg constructor they read false rather than null.
     */
    protected boolean link;
    protected boolean contentAvailable;
    protected Date created;

    /**
     * Leaves the object fields null and the two flags false.
     */
    public RelatedContentRepresentation() {
    }

    /**
     * Both arguments are dereferenced without checks, so neither may be null.
     */
    public RelatedContentRepresentation(RelatedContent relatedContent, SimpleContentTypeMapper contentTypeMapper) {
        this.id = relatedContent.getId();
        this.name = relatedContent.getName();
        this.mimeType = relatedContent.getMimeType();
        this.simpleType = contentTypeMapper.getSimpleType(relatedContent.getMimeType());
        this.source = relatedContent.getSource();
        this.sourceId = relatedContent.getSourceId();
        this.link = relatedContent.isLink();
        this.contentAvailable = relatedContent.isContentAvailable();
        this.created = relatedContent.getCreated();
    }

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

    public String getSimpleType() {
        return simpleType;
    }

    public void setSimpleType(String simpleType) {
        this.simpleType = simpleType;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public boolean isLink() {
        return link;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public void setContentAvailable(boolean contentAvailable) {
        this.contentAvailable = contentAvailable;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
