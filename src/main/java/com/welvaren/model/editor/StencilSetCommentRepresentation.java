/*
 * Copies a stencil set comment's id, message and date into an output object when it is built, with
 * the stencil set id and author taken only on request. After construction only the message can be
 * changed, because setMessage is the sole setter.
 */
package com.welvaren.model.editor;

import com.welvaren.domain.editor.StencilSetComment;
import com.welvaren.model.common.AbstractRepresentation;
import com.welvaren.model.idm.LightUserRepresentation;

import java.util.Date;

/** A comment on a stencil set; the flags tell whether the stencil set id and the author are filled in. */
public class StencilSetCommentRepresentation extends AbstractRepresentation {

    protected Long id;
    protected String message;
    protected Date created;
    protected Long stencilSetId;
    protected LightUserRepresentation createdBy;

    public StencilSetCommentRepresentation() {
    }

    /**
     * Each flag is combined with a null check, so a comment without a stencil set or user leaves
     * stencilSetId or createdBy null even when the flag is true. A null comment throws
     * NullPointerException on the first getter call.
     */
    public StencilSetCommentRepresentation(StencilSetComment comment, boolean includeStencilSetId, boolean includeUser) {
        this.id = comment.getId();
        this.message = comment.getMessage();
        this.created = comment.getCommentDate();
        if (includeStencilSetId && comment.getStencilSet() != null) {
            this.stencilSetId = comment.getStencilSet().getId();
        }
        if (includeUser && comment.getUser() != null) {
            this.createdBy = new LightUserRepresentation(comment.getUser());
        }
    }

    public Long getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getCreated() {
        return created;
    }

    public Long getStencilSetId() {
        return stencilSetId;
    }

    public LightUserRepresentation getCreatedBy() {
        return createdBy;
    }
}
