package com.welvaren.service.api;

/**
 * Group memberships by id.
 */
public interface UserGroupService {

    boolean isMember(Long userId, Long groupId);

    /**
     * Makes the user a member of the group.
     */
    void save(Long userId, Long groupId);

}
