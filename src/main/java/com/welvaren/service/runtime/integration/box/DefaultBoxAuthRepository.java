/*
 * Stores Box tokens in user account records keyed by the "box" service id and the owner's user id.
 * Saving updates the matching account's access token, refresh token and expiry, or creates an
 * account for an active user. Reading rebuilds a token from that account, and deleting removes the
 * account.
 */
package com.welvaren.service.runtime.integration.box;

import com.welvaren.boxconnector.AuthToken;
import com.welvaren.boxconnector.AuthTokenRepository;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.idm.UserAccount;
import com.welvaren.service.api.UserAccountService;
import com.welvaren.service.api.UserService;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class DefaultBoxAuthRepository implements AuthTokenRepository {

    public static final String BOX_SERVICE_ID = "box";

    @Inject
    private UserAccountService userAccountService;

    @Inject
    private UserService userService;

    /**
     * Before any account is touched, the token's user must resolve to an active user; otherwise
     * IllegalArgumentException is thrown.
     */
    public void saveAuthToken(AuthToken token) {
        User user = getValidUser(token);
        if(user == null) {
            throw new IllegalArgumentException("Token did not contain a valid user ID");
        }
        UserAccount account = userAccountService.findByServiceIdAndOwnerId(BOX_SERVICE_ID, user.getId());

        if(account == null) {
            account = new UserAccount();
            account.setOwner(user);
            account.setServiceId(BOX_SERVICE_ID);
        }

        account.setAccessToken(token.getAccessToken());
        account.setRefreshToken(token.getRefreshToken());
        account.setExpiryDate(token.getExpiryDate());

        userAccountService.saveUserAccount(account);
    }

    /**
     * Returns null when the user has no Box account; otherwise returns a new token carrying the
     * stored values and the given user id.
     */
    public AuthToken getTokenForUser(Long userId) {

        AuthToken token = null;
        UserAccount account = userAccountService.findByServiceIdAndOwnerId(BOX_SERVICE_ID, userId);

        if(account != null) {
            token = new AuthToken();
            token.setAccessToken(account.getAccessToken());
            token.setRefreshToken(account.getRefreshToken());
            token.setExpiryDate(account.getExpiryDate());
            token.setUser(userId);
        }

        return token;
    }

    /**
     * Does nothing when the token's user has no Box account.
     */
    public void deleteAuthToken(AuthToken token) {
        UserAccount account = userAccountService.findByServiceIdAndOwnerId(BOX_SERVICE_ID, token.getUser());

        if(account != null) {
            userAccountService.deleteAccount(account);
        }
    }

    /**
     * A NumberFormatException during the active-user lookup means no user, which saveAuthToken
     * turns into IllegalArgumentException.
     */
    protected User getValidUser(AuthToken token) {
        try {
            return userService.findActiveUser(token.getUser());
        } catch (NumberFormatException nfe) {
            // Token does not have a valid userId
            return null;
        }
    }
}
