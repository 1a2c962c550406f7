package com.welvaren.service.runtime.integration.dto;

import com.welvaren.model.common.AbstractRepresentation;

/**
 * The user name and password a user enters for a repository account.
 */
public class UserAccountCredentialsRepresentation extends AbstractRepresentation {

    protected String username;
    protected String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
