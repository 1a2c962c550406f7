/*
 * Flattens any AbstractStencilSet into plain values for a listing, reducing user objects to an id
 * and a full name. The constructor fills every field except the permission, which the caller adds
 * afterwards through setSharePermission. No other setters exist, so the values stay as read from
 * the entity.
 */
package com.welvaren.model.editor;

import com.welvaren.domain.editor.AbstractStencilSet;
import com.welvaren.domain.editor.SharePermission;
import com.welvaren.model.common.AbstractRepresentation;

import java.util.Date;

/** A stencil set (or one of its history versions) in lists, with the caller's permission on it. */
public class StencilSetRepresentation extends AbstractRepresentation {

    protected Long id;
    protected String name;
    protected String description;
    protected String comment;
    protected Integer stencilType;
    protected String contentType;
    protected int version;
    protected boolean defaultStencilSet;
    protected Long createdById;
    protected String createdBy;
    protected Date lastUpdated;
    protected String lastUpdatedBy;
    /**
     * Stays null after construction until setSharePermission is called. Bean naming derives the
     * property "permission" from the getter but "sharePermission" from the setter, so mapping by
     * property name sees them as two separate properties.
     */
    protected SharePermission permission;

    public StencilSetRepresentation() {
    }

    public StencilSetRepresentation(AbstractStencilSet stencilSet) {
        this.id = stencilSet.getId();
        this.name = stencilSet.getName();
        this.description = stencilSet.getDescription();
        this.comment = stencilSet.getComment();
        this.stencilType = stencilSet.getStencilType();
        this.contentType = stencilSet.getContentType();
        this.version = stencilSet.getVersion();
        this.defaultStencilSet = stencilSet.isDefaultStencilSet();
        this.lastUpdated = stencilSet.getLastUpdated();
        // createdById and createdBy are filled together from the same user, and both stay null
        // when the stencil set has no user.
        if (stencilSet.getUser() != null) {
            this.createdById = stencilSet.getUser().getId();
            this.createdBy = stencilSet.getUser().getFullName();
        }
        // Only the last updater's full name is kept, not its id, unlike the creator, which keeps
        // both.
        if (stencilSet.getLastUpdatedBy() != null) {
            this.lastUpdatedBy = stencilSet.getLastUpdatedBy().getFullName();
        }
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getComment() {
        return comment;
    }

    public Integer getStencilType() {
        return stencilType;
    }

    public String getContentType() {
        return contentType;
    }

    public int getVersion() {
        return version;
    }

    public boolean isDefaultStencilSet() {
        return defaultStencilSet;
    }

    public Long getCreatedById() {
        return createdById;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public String getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    public SharePermission getPermission() {
        return permission;
    }

    public void setSharePermission(SharePermission permission) {
        this.permission = permission;
    }
}
