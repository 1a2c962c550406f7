package com.welvaren.model.common;

/**
 * A named action a client asks to execute, with an optional comment.
 */
public class BaseRestActionRepresentation {

    protected String action;
    protected String comment;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
