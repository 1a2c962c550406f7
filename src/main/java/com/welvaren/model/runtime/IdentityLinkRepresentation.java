/*
 * Flattens an engine identity link, whether runtime or historic, into three strings: user, group
 * and type. Both constructors copy the same three values, so both kinds of link give clients the
 * same shape.
 */
package com.welvaren.model.runtime;

import org.activiti.engine.history.HistoricIdentityLink;
import org.activiti.engine.task.IdentityLink;

/**
 * A link of a user or a group to a task, of a type such as "candidate" or "participant".
 */
public class IdentityLinkRepresentation {

    protected String user;
    protected String group;
    protected String type;

    /**
     * Leaves all three fields null.
     */
    public IdentityLinkRepresentation() {
    }

    public IdentityLinkRepresentation(IdentityLink identityLink) {
        this.user = identityLink.getUserId();
        this.group = identityLink.getGroupId();
        this.type = identityLink.getType();
    }

    /**
     * Takes the historic link type, which the first overload does not accept, and copies the same
     * three values from it.
     */
    public IdentityLinkRepresentation(HistoricIdentityLink identityLink) {
        this.user = identityLink.getUserId();
        this.group = identityLink.getGroupId();
        this.type = identityLink.getType();
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
