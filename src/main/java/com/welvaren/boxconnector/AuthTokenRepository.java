package com.welvaren.boxconnector;

/**
 * Where the Box tokens of the users are kept.
 */
public interface AuthTokenRepository {

    void saveAuthToken(AuthToken token);

    /**
     * Null when the user has no stored tokens.
     */
    AuthToken getTokenForUser(Long userId);

    void deleteAuthToken(AuthToken token);

}
