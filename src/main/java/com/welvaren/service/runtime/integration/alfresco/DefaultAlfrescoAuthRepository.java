/*
 * Stores and returns Alfresco credentials for application users through user accounts keyed by a
 * service id and an owner id. Cloud tokens live on one account per user under a fixed service id:
 * saveAuthToken creates or updates it, getTokenForUser rebuilds a token from it and
 * deleteAuthToken removes it. For on-premise repositories the service id is built from the
 * endpoint id and name. Credentials then come from a stored account, or else from a ticket sent
 * with a marker username. The static helpers build and take apart these service ids.
 */
package com.welvaren.service.runtime.integration.alfresco;

import com.welvaren.alfrescoconnector.AuthToken;
import com.welvaren.alfrescoconnector.AuthTokenRepository;
import com.welvaren.alfrescoconnector.UserCredentialRepository;
import com.welvaren.alfrescoconnector.UserCredentials;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.idm.UserAccount;
import com.welvaren.domain.integration.AlfrescoEndpoint;
import com.welvaren.service.api.AlfrescoEndpointService;
import com.welvaren.service.api.UserAccountService;
import com.welvaren.service.api.UserService;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class DefaultAlfrescoAuthRepository implements AuthTokenRepository, UserCredentialRepository {

  public static final String ALFRESCO_CLOUD_SERVICE_ID = "alfresco-cloud";
  /**
   * On-premise service ids have the form alfresco-repoId-repoName, or alfresco-repoId in the older
   * form.
   */
  public static final String ALFRESCO_ON_PREM_SERVICE_ID_PREFIX = "alfresco-";
  
  public static final String ALFRESCO_CMIS_ROLE_TICKET = "ROLE_TICKET";
  
  @Inject
  protected AlfrescoOnPremiseTicketService alfrescoOnPremiseTicketService;
  
  @Inject
  protected UserAccountService userAccountService;
  
  @Inject
  protected AlfrescoEndpointService alfrescoEndpointService;
  
  @Inject
  protected UserService userService;
  
  /**
   * The token's user must parse as a number and resolve through findActiveUser, otherwise
   * IllegalArgumentException is thrown before anything is saved.
   */
  public void saveAuthToken(AuthToken token) {
    // Get the current valid user
    User user = getValidUser(token);
    if (user == null) {
      throw new IllegalArgumentException("Token did not contain a valid user ID");
    }

    // See whether we already have an account for this user
    UserAccount account = userAccountService.findByServiceIdAndOwnerId(ALFRESCO_CLOUD_SERVICE_ID, user.getId());
    // A new account gets its owner and service id once; an existing account keeps both and only
    // its token fields change.
    if (account == null) {
      // No, we need to create a new account.
      account = new UserAccount();
      account.setOwner(user);
      account.setServiceId(ALFRESCO_CLOUD_SERVICE_ID);
    }

    // Update the user account
    account.setAccessToken(token.getAccessToken());
    account.setRefreshToken(token.getRefreshToken());
    account.setExpiryDate(token.getExpiryDate());

    // Save back to the database
    userAccountService.saveUserAccount(account);
  }

  /**
   * Returns null when no cloud account exists; a non-numeric userId makes Long.valueOf throw
   * NumberFormatException.
   */
  public AuthToken getTokenForUser(String userId) {
    AuthToken token = null;

    // Find the user account
    UserAccount account = userAccountService.findByServiceIdAndOwnerId(ALFRESCO_CLOUD_SERVICE_ID, Long.valueOf(userId));
    if (account != null) {
      token = new AuthToken();
      token.setAccessToken(account.getAccessToken());
      token.setRefreshToken(account.getRefreshToken());
      token.setExpiryDate(account.getExpiryDate());
      token.setUser(userId);
    }

    return token;
  }

  public void deleteAuthToken(AuthToken token) {
    // Find the user account
    UserAccount account = userAccountService.findByServiceIdAndOwnerId(ALFRESCO_CLOUD_SERVICE_ID, Long.valueOf(token.getUser()));
    if (account != null) {
      userAccountService.deleteAccount(account);
    }
  }

  protected User getValidUser(AuthToken token) {
    try {
      // A non-numeric user string yields null, which saveAuthToken turns into an
      // IllegalArgumentException.
      Long id = Long.parseLong(token.getUser());
      return userService.findActiveUser(id);
      
    } catch (NumberFormatException nfe) {
      return null;
    }
  }
  
  @Override
  public UserCredentials getUserCredentialsForUser(String userId, String repositoryId) {
    UserCredentials creds = null;
    
    AlfrescoEndpoint endpoint = alfrescoEndpointService.getById(Long.valueOf(repositoryId));
    // Must match the id the account was saved under; for example, endpoint 7 named main gives
    // alfresco-7-main.
    String serviceId = getServiceIdForOnPremiseRepository(String.valueOf(endpoint.getId()), endpoint.getName());
    
    UserAccount account = userAccountService.findByServiceIdAndOwnerId(serviceId, Long.valueOf(userId));
    if(account != null) {
      creds = new UserCredentials();
      creds.setUsername(userAccountService.getDecryptedUsername(account));
      creds.setPassword(userAccountService.getDecryptedPassword(account));
    } else {
      // Without a stored account, a ticket becomes the password with ROLE_TICKET as the username;
      // if no ticket is returned the method returns null.
      String ticket = alfrescoOnPremiseTicketService.getTicket(Long.valueOf(userId), repositoryId);
  
      if (ticket != null) {
        creds = new UserCredentials();
        creds.setUsername(DefaultAlfrescoAuthRepository.ALFRESCO_CMIS_ROLE_TICKET);
        creds.setPassword(ticket);
      }
    }

    return creds;
  }
  
  public boolean isAlfrescoUsername(String username) {
    // True only for a non-null username other than the ticket marker, which separates account
    // credentials from ticket-based ones.
    return (username != null ? !username.equals(ALFRESCO_CMIS_ROLE_TICKET) : false);
  }
  
  public static String getServiceIdForOnPremiseRepository(String repositoryId, String repoName) {
    return ALFRESCO_ON_PREM_SERVICE_ID_PREFIX + repositoryId + "-" + repoName;
  }
  
  /**
   * Returns null for null input, a missing prefix or a non-numeric id; alfresco-7-main gives 7,
   * while alfresco-cloud gives null because cloud is not a number.
   */
  public static Long getOnPremiseRepositoryIdForServiceId(String serviceId) {
    if (serviceId == null) {
      return null;
    }
    
    try {
      if (serviceId.startsWith(ALFRESCO_ON_PREM_SERVICE_ID_PREFIX) == false) {
        return null;
      }
      
      // String.replace removes every occurrence of the prefix, not only the leading one.
      String latterpart = serviceId.replace(ALFRESCO_ON_PREM_SERVICE_ID_PREFIX, "");
      
      if (latterpart.indexOf("-") != -1) {
        latterpart = latterpart.substring(0, latterpart.indexOf("-"));
      }
      
      return Long.parseLong(latterpart);
    } catch (NumberFormatException e) {
      return null;
    }
    
  }
  
  @Deprecated
  public static String getServiceIdForOnPremiseRepository(String repositoryId) {
    // Older id form without the repository name, the same form oldServiceIdFromNew produces.
    return ALFRESCO_ON_PREM_SERVICE_ID_PREFIX + repositoryId;
  }
  
  // normalize any alfresco-repoId-repoName to alfresco-repoId
  public static String oldServiceIdFromNew(String serviceId) {
    // Cloud ids also start with the prefix, so they are excluded and returned unchanged;
    // alfresco-7-main becomes alfresco-7.
    if(serviceId.startsWith(ALFRESCO_ON_PREM_SERVICE_ID_PREFIX)
        && !serviceId.equals(ALFRESCO_CLOUD_SERVICE_ID)) {
      String base = extractAlfrescoBasePart(serviceId);
      Long repoId = getOnPremiseRepositoryIdForServiceId(serviceId);
      return base + repoId;
    }
    return serviceId;
  }
  
  public static String extractAlfrescoOnPremRepoName(String serviceId) {
    // Drops the prefix, then everything up to the first dash; alfresco-7-main gives main, while
    // alfresco-7 has no name part and gives 7.
    String latterpart = serviceId.startsWith(ALFRESCO_ON_PREM_SERVICE_ID_PREFIX)
        ? serviceId.substring(ALFRESCO_ON_PREM_SERVICE_ID_PREFIX.length()) : serviceId;
    
    if (latterpart.indexOf("-") != -1) {
      latterpart = latterpart.substring(latterpart.indexOf("-")+1);
    }
    return latterpart;
  }
  
  // alfresco-repoId-repoName to alfresco-
  public static String extractAlfrescoBasePart(String serviceId) {
    // Keeps the text up to and including the first dash; with no dash, indexOf gives -1 and the
    // result is empty.
    return serviceId.substring(0, serviceId.indexOf("-")+1);
  }
  
}
