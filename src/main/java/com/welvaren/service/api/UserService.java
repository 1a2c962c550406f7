package com.welvaren.service.api;

import com.welvaren.domain.idm.User;

import java.util.Date;
import java.util.List;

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

    User findUserByExternalIdAndTenantId(String externalId, Long tenantId);

    User findUserByEmailAndTenantId(String email, Long tenantId);


    User save(User user);

    /**
     * Stores the password encoded.
     */
    void changePassword(Long userId, String password);

    /**
     * A new active user of the tenant for a user of an external identity store.
     */
    User createNewUserFromExternalStore(String email, String firstName, String lastName, Long tenantId, String externalId,
            String externalOriginalSrcId, Date lastSyncTimeStamp);

    User createNewUserFromExternalStore(String email, String firstName, String lastName, String password, Long tenantId,
            String externalId, String externalOriginalSrcId, Date lastSyncTimeStamp);

    /**
     * One page (from 0) of the tenant's users, by id.
     */
    List<User> getAllUsers(int page, int size, Long tenantId);

    /**
     * Sets the user INACTIVE.
     */
    void deactivateAccount(Long userId);

    User findUserByExternalIdIgnoreCase(String externalId);

}
