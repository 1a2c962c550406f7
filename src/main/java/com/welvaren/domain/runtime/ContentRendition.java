/*
 * Tracks one rendition of a stored content as a JPA entity. It records a caller-set status, the
 * times the rendition was queued, started and created, and, once made, the content store id of its
 * bytes. The entity has no logic of its own: every field but the id is set by the caller, so
 * keeping the status and the times in step is up to the caller.
 */
package com.welvaren.domain.runtime;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A rendition (thumbnail or preview) of a related content; once created its bytes live in the
 * content store under contentStoreId.
 */
@Entity
@Table(name = "RT_CONTENT_RENDITION")
public class ContentRendition {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Points to the source content by id only, with no mapped relation.
     */
    private Long contentId;

    private String renditionType;

    /**
     * Stored by enum name, so renaming a constant breaks the reading of existing rows, while
     * reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    private ContentRenditionStatus status;

    private String contentStoreId;

    /**
     * Together with processingStarted and created, lets a reader tell how long a rendition waited
     * and how long it took.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date queued;

    @Temporal(TemporalType.TIMESTAMP)
    private Date processingStarted;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    public Long getId() {
        return id;
    }

    public Long getContentId() {
        return contentId;
    }

    public void setContentId(Long contentId) {
        this.contentId = contentId;
    }

    public String getRenditionType() {
        return renditionType;
    }

    public void setRenditionType(String renditionType) {
        this.renditionType = renditionType;
    }

    public ContentRenditionStatus getStatus() {
        return status;
    }

    public void setStatus(ContentRenditionStatus status) {
        this.status = status;
    }

    public String getContentStoreId() {
        return contentStoreId;
    }

    public void setContentStoreId(String contentStoreId) {
        this.contentStoreId = contentStoreId;
    }

    public Date getQueued() {
        return queued;
    }

    public void setQueued(Date queued) {
        this.queued = queued;
    }

    public Date getProcessingStarted() {
        return processingStarted;
    }

    public void setProcessingStarted(Date processingStarted) {
        this.processingStarted = processingStarted;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
