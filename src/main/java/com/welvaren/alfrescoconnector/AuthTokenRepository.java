package com.welvaren.alfrescoconnector;

/**
 * Where the tokens of the users are kept, one per user and service id.
 */
public interface AuthTokenRepository {

    void saveAuthToken(String serviceId, AuthToken token);

    /**
     * Null when the user has no token for the service.
     */
    AuthToken getTokenForUser(String serviceId, Long userId);

}
