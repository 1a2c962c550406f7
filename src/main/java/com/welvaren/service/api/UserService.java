package com.welvaren.service.api;

import com.welvaren.domain.idm.User;

public interface UserService {

    /**
     * The user with the given id, or null.
     */
    User getUser(Long userId);

    /**
     * The user with the given id, whatever its status, or null.
     */
    User findUser(Long userId);

    /**
     * The user with the given id when it is active, else null.
     */
    User findActiveUser(Long userId);

    /**
     * The user with the given email address (case ignored), or null.
     */
    User findUserByEmail(String email);

    /**
     * The user with the given email address (case ignored); when there is none, a new pending user without a
     * tenant is created for the address.
     */
    User findOrCreateUserByEmail(String email);

    /**
     * The user with the given id in an external identity store, or null.
     */
    User findUserByExternalId(String externalId);

}
