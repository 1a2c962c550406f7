package com.welvaren.model.idm;

import com.welvaren.domain.idm.Group;

public class LightGroupRepresentation {

    protected Long id;
    protected String name;

    public LightGroupRepresentation() {
    }

    public LightGroupRepresentation(Group group) {
        this.id = group.getId();
        this.name = group.getName();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
