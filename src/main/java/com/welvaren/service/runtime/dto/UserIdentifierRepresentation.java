package com.welvaren.service.runtime.dto;

/**
 * Names a user either by id or by email address.
 */
public class UserIdentifierRepresentation {

    protected String userId;
    protected String email;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
