/*
 * Declares the columns shared by the stencil set table and its history table as a mapped
 * superclass with no table of its own. The stencil set JSON is held as a large-object byte array,
 * and two many-to-one references record the creating and the last updating user.
 */
package com.welvaren.domain.editor;

import com.welvaren.domain.idm.User;

import java.util.Date;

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
 * Fields shared by a stencil set and its history entries. stencilType: 1 (or anything else) BPMN,
 * 2 step, 3 form. The stencil set JSON is kept as bytes.
 */
@MappedSuperclass
public abstract class AbstractStencilSet {

    /**
     * Generated by an identity column on insert, but also settable.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String description;

    private String comment;

    private String contentType;

    private Integer stencilType;

    /**
     * A primitive, so it is false unless set.
     */
    private boolean defaultStencilSet;

    /**
     * A primitive, so a new instance starts at 0 until set.
     */
    private int version;

    /**
     * Loaded fully into memory as one byte array.
     */
    @Lob
    private byte[] stencilSetJson;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    /**
     * Named user, but it is the creator, joined through the created_by column.
     */
    @ManyToOne
    @JoinColumn(name = "created_by")
    private User user;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastUpdated;

    /**
     * Joined through last_updated_by; it may differ from the creator above.
     */
    @ManyToOne
    @JoinColumn(name = "last_updated_by")
    private User lastUpdatedBy;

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

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Integer getStencilType() {
        return stencilType;
    }

    public void setStencilType(Integer stencilType) {
        this.stencilType = stencilType;
    }

    public boolean isDefaultStencilSet() {
        return defaultStencilSet;
    }

    public void setDefaultStencilSet(boolean defaultStencilSet) {
        this.defaultStencilSet = defaultStencilSet;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public byte[] getStencilSetJson() {
        return stencilSetJson;
    }

    public void setStencilSetJson(byte[] stencilSetJson) {
        this.stencilSetJson = stencilSetJson;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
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

}
