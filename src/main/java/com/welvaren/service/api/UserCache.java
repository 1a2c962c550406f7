package com.welvaren.service.api;

import com.welvaren.domain.idm.User;

/**
 * Users by id, kept for a while after they were read.
 */
public interface UserCache {

    /**
     * Null when no user has this id.
     */
    CachedUser getUser(Long userId);

    /**
     * Null when the id is not a number or no user has it.
     */
    CachedUser getUser(String userId);

    /**
     * The user itself, also when it is not active; null when the id is not a number or no user has it.
     */
    User getUserEvenInActive(String userId);

    class CachedUser {

        protected User user;

        public CachedUser(User user) {
            this.user = user;
        }

        public User getUser() {
            return user;
        }
    }
}
