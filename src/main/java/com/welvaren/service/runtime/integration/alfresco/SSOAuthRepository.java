/*
 * Stores SSO tokens as UserAccount records keyed by service id and owner, and implements
 * AuthTokenRepository for SSOApiService. saveAuthToken resolves the token's user as an active
 * user, updates that user's account for the service or creates one, and saves it. getTokenForUser
 * rebuilds an AuthToken from the stored account fields.
 */
package com.welvaren.service.runtime.integration.alfresco;

import com.welvaren.alfrescoconnector.AuthToken;
import com.welvaren.alfrescoconnector.AuthTokenRepository;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.idm.UserAccount;
import com.welvaren.service.api.UserAccountService;
import com.welvaren.service.api.UserService;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class SSOAuthRepository implements AuthTokenRepository {

  @Inject
  private UserAccountService userAccountService;

  @Inject
  private UserService userService;

  @Override
  public void saveAuthToken(String serviceId, AuthToken token) {

    // When the token's user cannot be resolved as an active user, the save is rejected with
    // IllegalArgumentException.
    User user = getValidUser(token);

    if (user != null) {

      UserAccount account = userAccountService.findByServiceIdAndOwnerId(serviceId, user.getId());
      // Only a new account gets owner, service id and the encrypted email as username. An existing
      // account keeps these and has only its token fields overwritten.
      if (account == null) {
        account = new UserAccount();
        account.setOwner(user);
        account.setServiceId(serviceId);
        account.setUsername(userAccountService.getEncryptedUsername(user.getEmail()));
      }
      account.setAccessToken(token.getAccessToken());
      account.setRefreshToken(token.getRefreshToken());
      account.setExpiryDate(token.getExpiryDate());

      userAccountService.saveUserAccount(account);
    } else {
      throw new IllegalArgumentException("Token did not contain a valid user ID");
    }
  }

  @Override
  public AuthToken getTokenForUser(String serviceId, Long userId) {
    AuthToken token = null;
    UserAccount account = userAccountService.findByServiceIdAndOwnerId(serviceId, userId);

    // Returns null when no account exists; SSOApiService turns that into a NO_AUTH_FOR_USER error.
    if (account != null) {
      token = new AuthToken();
      token.setAccessToken(account.getAccessToken());
      token.setRefreshToken(account.getRefreshToken());
      token.setExpiryDate(account.getExpiryDate());
      token.setUser(userId);
    }
    return token;
  }

  /**
   * A NumberFormatException from the lookup is treated as no user, which saveAuthToken then
   * rejects.
   */
  protected User getValidUser(AuthToken token) {

    try {
      return userService.findActiveUser(token.getUser());
    } catch (NumberFormatException nfe) {
      return null;
    }
  }
}
