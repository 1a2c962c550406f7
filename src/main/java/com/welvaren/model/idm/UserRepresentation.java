package com.welvaren.model.idm;

import com.welvaren.domain.idm.User;

/** A user as the editors send it: the light fields plus the external id. */
public class UserRepresentation extends LightUserRepresentation {

    private String externalId;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public UserRepresentation() {
    }

    public UserRepresentation(User user) {
        super(user);
        this.externalId = user.getExternalId();
    }
}
