/*
 * Holds two credential sources, created once with the bean, and hands one out per call by
 * authentication type. The stored-account source looks up the user's account record for the
 * service id and decrypts its name and password. The SSO source asks the SSO service for the
 * user's access token and puts it in the password slot. Neither source keeps state of its own;
 * both rely on the injected services.
 */
package com.welvaren.alfrescoconnector.service;

import com.welvaren.alfrescoconnector.AuthToken;
import com.welvaren.alfrescoconnector.UserCredentials;
import com.welvaren.alfrescoconnector.exception.AlfrescoConnectorException;
import com.welvaren.domain.idm.UserAccount;
import com.welvaren.service.api.UserAccountService;
import com.welvaren.service.runtime.integration.alfresco.SSOApiService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Picks the credential source for an endpoint's authentication type. "sso" uses the user's
 * identity-service token (refreshed when due); every other type uses the user name and password
 * the user stored for the service id (a "share_connector" endpoint gets its ticket from the
 * context builder instead).
 */
@Service
public class AlfrescoServices {

    @Autowired
    protected UserAccountService userAccountService;

    @Autowired
    protected SSOApiService ssoApiService;

    protected final UserCredentialService accountCredentialService = new UserCredentialService() {

        @Override
        public UserCredentials getUserCredentials(Long userId, String serviceId) {
            // No stored account gives null credentials; once placed in a context, the content
            // service's credential check reports that as NO_AUTH_FOR_USER.
            UserAccount account = userAccountService.findByServiceIdAndOwnerId(serviceId, userId);
            if (account == null) {
                return null;
            }
            return new UserCredentials(userAccountService.getDecryptedUsername(account), userAccountService.getDecryptedPassword(account));
        }

        @Override
        public UserCredentials createUserCredentials(String username, String password, String serviceId) {
            return new UserCredentials(username, password);
        }
    };

    protected final UserCredentialService ssoCredentialService = new UserCredentialService() {

        @Override
        public UserCredentials getUserCredentials(Long userId, String serviceId) {
            // Fails before any token lookup when SSO is off, as AUTH_FAILED, so
            // isAuthorizationRelated() is true for callers.
            if (!ssoApiService.isEnabled()) {
                throw new AlfrescoConnectorException(AlfrescoConnectorException.ExceptionType.AUTH_FAILED,
                        "Single sign-on for content services is not enabled (alfresco.content.sso.enabled)");
            }
            AuthToken authToken = ssoApiService.getUserAuthToken(serviceId, userId);
            // The user name stays null because with SSO only the password is read, and it is sent
            // as a bearer token.
            return new UserCredentials(null, authToken.getAccessToken());
        }

        @Override
        public UserCredentials createUserCredentials(String username, String password, String serviceId) {
            return new UserCredentials(username, password);
        }
    };

    public UserCredentialService getUserCredentialService(String authenticationType) {
        // Any other value, including null, falls back to the stored-account source.
        if ("sso".equals(authenticationType)) {
            return ssoCredentialService;
        }
        return accountCredentialService;
    }
}
