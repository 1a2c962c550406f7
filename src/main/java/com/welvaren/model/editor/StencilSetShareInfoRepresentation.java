/*
 * Turns one stencil set share into output form, replacing user and group entities with light
 * representations. There is no no-arg constructor, so every instance is built from a
 * StencilSetShareInfo and has no setters afterwards.
 */
package com.welvaren.model.editor;

import com.welvaren.domain.editor.SharePermission;
import com.welvaren.domain.editor.StencilSetShareInfo;
import com.welvaren.model.common.AbstractRepresentation;
import com.welvaren.model.idm.LightGroupRepresentation;
import com.welvaren.model.idm.LightUserRepresentation;

import java.util.Date;

/** One share of a stencil set: with a user or a group, its permission and, if asked, the set's id. */
public class StencilSetShareInfoRepresentation extends AbstractRepresentation {

    protected Long id;
    protected Long stencilSetId;
    protected LightUserRepresentation person;
    protected LightGroupRepresentation group;
    protected SharePermission permission;
    protected Date shareDate;

    public StencilSetShareInfoRepresentation(StencilSetShareInfo shareInfo, boolean includeStencilSetId) {
        this.id = shareInfo.getId();
        // stencilSetId stays null when the flag is false or the share has no stencil set.
        if (includeStencilSetId && shareInfo.getStencilSet() != null) {
            this.stencilSetId = shareInfo.getStencilSet().getId();
        }
        // User and group are checked independently, so person, group, both or neither may be
        // filled, depending on what the share holds.
        if (shareInfo.getUser() != null) {
            this.person = new LightUserRepresentation(shareInfo.getUser());
        }
        if (shareInfo.getGroup() != null) {
            this.group = new LightGroupRepresentation(shareInfo.getGroup());
        }
        this.permission = shareInfo.getPermission();
        this.shareDate = shareInfo.getShareDate();
    }

    public Long getId() {
        return id;
    }

    public Long getStencilSetId() {
        return stencilSetId;
    }

    public LightUserRepresentation getPerson() {
        return person;
    }

    public LightGroupRepresentation getGroup() {
        return group;
    }

    public SharePermission getPermission() {
        return permission;
    }

    public Date getShareDate() {
        return shareDate;
    }
}
