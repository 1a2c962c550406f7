package com.welvaren.security;

import com.welvaren.domain.idm.User;

/**
 * The principal of an authenticated user of this application: the user account it stands for.
 */
public class ActivitiAppUser {

    protected User userObject;

    public ActivitiAppUser(User userObject) {
        this.userObject = userObject;
    }

    public User getUserObject() {
        return userObject;
    }
}
