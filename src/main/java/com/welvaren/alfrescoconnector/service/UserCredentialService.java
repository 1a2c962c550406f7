package com.welvaren.alfrescoconnector.service;

import com.welvaren.alfrescoconnector.UserCredentials;

/**
 * Finds or makes the credentials a user works with against a repository, for one authentication
 * type.
 */
public interface UserCredentialService {

    /**
     * The user's credentials for the service id, or null when the user has none.
     */
    UserCredentials getUserCredentials(Long userId, String serviceId);

    /**
     * Credentials from what the user typed in, to be checked and stored by the caller.
     */
    UserCredentials createUserCredentials(String username, String password, String serviceId);

}
