/*
 * Small read-only view of a group with id, name and external id, copied once from the domain
 * group. The empty constructor leaves all three null, and no setters exist.
 */
package com.welvaren.model.idm;

import com.welvaren.domain.idm.Group;

public class LightGroupRepresentation {

    protected Long id;
    protected String name;
    protected String externalId;

    public LightGroupRepresentation() {
    }

    public LightGroupRepresentation(Group group) {
        this.id = group.getId();
        this.name = group.getName();
        this.externalId = group.getExternalId();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getExternalId() {
        return externalId;
    }
}
