package com.welvaren.service.api;

import com.welvaren.domain.idm.User;

public interface UserService {

    /**
     * The user with the given id, or null.
     */
    User getUser(Long userId);

}
