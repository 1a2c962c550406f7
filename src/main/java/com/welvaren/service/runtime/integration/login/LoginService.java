/*
 * Issues a persistent login token for a user found by external id, once the secret sent for an
 * endpoint matches the stored secret of the on-premise repository mapped from that endpoint. login
 * finds the user, asks verifySecret to check the secret against the user's tenant, then has the
 * token service create a token bound to user, tenant, remote address and user agent. An unknown
 * user or a rejected secret yields null.
 */
package com.welvaren.service.runtime.integration.login;

import com.welvaren.domain.idm.PersistentToken;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.integration.AlfrescoEndpoint;
import com.welvaren.service.api.AlfrescoEndpointService;
import com.welvaren.service.api.UserService;
import com.welvaren.service.idm.PersistentTokenService;
import com.welvaren.service.runtime.integration.AlfrescoIntegrationConstants;

import java.io.IOException;
import java.util.Objects;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class LoginService {

    private final Logger log = LoggerFactory.getLogger(LoginService.class);

    @Inject
    protected Environment env;

    @Inject
    protected PersistentTokenService persistentTokenService;

    @Inject
    protected AlfrescoEndpointService alfrescoEndpointService;

    @Inject
    protected UserService userService;

    /**
     * Callers must treat null as a failed login.
     */
    public PersistentToken login(String username, String endpoint, String secret, String remoteAddress, String userAgent) throws IOException, LoginException {
        User user = userService.findUserByExternalId(username);
        if(user == null) {
            return null;
        }

        if(verifySecret(user.getTenantId(), endpoint, secret)) {
            return persistentTokenService.createToken(user.getId(), user.getTenantId(), remoteAddress, userAgent);
        } else {
            return null;
        }
    }

    protected boolean verifySecret(Long tenantId, String endpoint, String secret) throws LoginException {
        // A null id means the endpoint has no on-premise mapping, so the code falls through and
        // returns false.
        Long alfrescoServiceDBId = AlfrescoIntegrationConstants.getOnPremiseRepositoryIdForServiceId(endpoint);
        if(alfrescoServiceDBId != null) {
            // on premise is available
            AlfrescoEndpoint alfrescoEndpoint = alfrescoEndpointService.getById(alfrescoServiceDBId);
            // An endpoint of another tenant, or one with no stored secret or an empty one, never
            // authenticates, so a blank secret cannot match it.
            if(alfrescoEndpoint != null && Objects.equals(tenantId, alfrescoEndpoint.getTenantId()) && alfrescoEndpoint.getSecret() != null && !alfrescoEndpoint.getSecret().isEmpty()) {
                // decrypt the secret
                String decryptedSecret = alfrescoEndpointService.getDecryptedSecret(alfrescoEndpoint);
                // If the caller sends a null secret, equals returns false here.
                return decryptedSecret.equals(secret);
            }
        }
        // Reached for an unmapped endpoint, a missing or foreign-tenant repository, or an absent
        // or empty stored secret.
        return false;
    }
}
