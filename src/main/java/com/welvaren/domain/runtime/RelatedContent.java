/*
 * A JPA entity for RT_RELATED_CONTENT describing one piece of content. It records the name, MIME
 * type and origin, where the bytes are stored or the URL it links to, and what it belongs to
 * (task, process instance, form field). The flags contentAvailable and link are independent
 * booleans set by callers, so keeping them in line with contentStoreId and linkUrl is up to the
 * code that fills them.
 */
package com.welvaren.domain.runtime;

import com.welvaren.domain.idm.User;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A file attached to a form field, task or process instance. The bytes are in the content storage
 * under contentStoreId; content from an outside source (source, sourceId) may be a link only.
 */
@Entity
@Table(name = "RT_RELATED_CONTENT")
public class RelatedContent {

    /**
     * Identity-generated with no setter; the value is known only after insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String mimeType;

    private String source;

    private String sourceId;

    /**
     * The key of the bytes in the content storage; the entity does not check that it is set when
     * contentAvailable is true.
     */
    private String contentStoreId;

    /**
     * A boxed Long, so a null size stays distinct from a size of 0 for an empty file.
     */
    private Long contentSize;

    /**
     * Primitive, so false on a new entity until set; readers cannot tell "never set" from "not
     * available".
     */
    private boolean contentAvailable;

    /**
     * Primitive and defaulting to false; linkUrl is read as meaningful only by code that checks
     * this flag.
     */
    private boolean link;

    /**
     * The column holds at most 4000 characters, so longer URLs do not fit.
     */
    @Column(length = 4000)
    private String linkUrl;

    /**
     * The owners are plain string ids. A row can carry a task id, a process instance id and a
     * field name at once, and nothing here requires any of them.
     */
    private String taskId;

    private String processInstanceId;

    private String field;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    /**
     * Lazily fetched, so reading the creator's details after the persistence context has closed
     * can throw a lazy-loading exception.
     */
    @ManyToOne(fetch = FetchType.LAZY)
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

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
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

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public void setContentAvailable(boolean contentAvailable) {
        this.contentAvailable = contentAvailable;
    }

    public boolean isLink() {
        return link;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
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
