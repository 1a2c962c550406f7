/*
 * Builds AlfrescoContext objects for on-premise repositories from a stored AlfrescoEndpoint,
 * filling in URLs, version, sites path and a service id, then attaching user credentials.
 * Endpoints are looked up by repository id or by service id through AlfrescoEndpointService.
 * Credentials come from one of three places: the caller, a ticket from
 * AlfrescoOnPremiseTicketService, or the credential service that AlfrescoServices picks for the
 * endpoint's authentication type. Only the overload taking a repository id and a user id calls
 * checkPermissions before building.
 */
package com.welvaren.service.runtime.integration.alfresco;

import com.welvaren.alfrescoconnector.UserCredentials;
import com.welvaren.alfrescoconnector.service.AlfrescoContext;
import com.welvaren.alfrescoconnector.service.AlfrescoServices;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.integration.AlfrescoEndpoint;
import com.welvaren.service.api.AlfrescoEndpointService;
import com.welvaren.service.api.UserService;
import com.welvaren.service.exception.NotFoundException;
import com.welvaren.service.exception.NotPermittedException;
import com.welvaren.service.runtime.PermissionService;

import org.springframework.stereotype.Component;

@Component
public class AlfrescoContextOnPremBuilder {

    protected PermissionService permissionService;
    private UserService userService;
    private AlfrescoServices alfrescoServices;
    private AlfrescoEndpointService alfrescoEndpointService;
    private AlfrescoOnPremiseTicketService alfrescoOnPremiseTicketService;

    public AlfrescoContextOnPremBuilder(AlfrescoEndpointService alfrescoEndpointService,
                                        PermissionService permissionService,
                                        UserService userService,
                                        AlfrescoServices alfrescoServices,
                                        AlfrescoOnPremiseTicketService alfrescoOnPremiseTicketService) {
        this.alfrescoEndpointService = alfrescoEndpointService;
        this.permissionService = permissionService;
        this.userService = userService;
        this.alfrescoServices = alfrescoServices;
        this.alfrescoOnPremiseTicketService = alfrescoOnPremiseTicketService;
    }

    /**
     * Loads the endpoint and the user, rejects a missing endpoint or a user without access, then
     * derives the service id from the endpoint and delegates to createContext.
     */
    public AlfrescoContext createOnPremiseContext(Long repositoryId, Long userId) {

        AlfrescoEndpoint endpoint = alfrescoEndpointService.getById(repositoryId);
        User user = userService.getUser(userId);
        // Must run before createContext, which calls endpoint.getId() and would otherwise fail
        // with a NullPointerException on an unknown repository id.
        checkPermissions(repositoryId, endpoint, user);

        return createContext(endpoint, userId, getServiceIdForRepository(endpoint));
    }

    public AlfrescoContext createOnPremiseContext(String serviceId, Long userId) {

        // The endpoint id comes from the service id mapping, and the caller's service id is used
        // as given rather than being derived again from the endpoint.
        Long repositoryId = alfrescoEndpointService.getEndpointIdForServiceId(serviceId);
        AlfrescoEndpoint endpoint = alfrescoEndpointService.getById(repositoryId);
        return createContext(endpoint, userId, serviceId);
    }

    /**
     * Asks the endpoint service to derive the id from the endpoint's id and name; existing must be
     * non-null or this throws a NullPointerException.
     */
    public String getServiceIdForRepository(AlfrescoEndpoint existing) {
        return alfrescoEndpointService.getServiceIdForRepository(existing.getId(), existing.getName());
    }

    /**
     * Builds a context with credentials the caller already holds, so no ticket or credential
     * service is consulted; an unknown repository id raises NotFoundException.
     */
    public AlfrescoContext createOnPremiseContext(Long repositoryId, UserCredentials userCredentials) {

        AlfrescoEndpoint endpoint = alfrescoEndpointService.getById(repositoryId);
        if (endpoint == null) {
            throw new NotFoundException("No Alfresco endpoint found with the given id: " + repositoryId);
        }

        String serviceId = getServiceIdForRepository(endpoint);

        AlfrescoContext alfrescoContext = new AlfrescoContext(endpoint.getId().toString())
                .withRepositoryBaseUrl(endpoint.getRepositoryUrl())
                .withShareBaseUrl(endpoint.getShareUrl())
                .withVersion(endpoint.getVersion())
                .withSitesFolderPath(endpoint.getSitesPath())
                .withServiceId(serviceId);

        // Putting the literal first keeps a null authentication type from throwing, and only the
        // exact value "sso" turns SSO on.
        if ("sso".equals(endpoint.getAuthenticationType())) {
            alfrescoContext.enableSSO();
        }

        alfrescoContext.withCredentials(userCredentials);

        return alfrescoContext.build();
    }

    private AlfrescoContext createContext(AlfrescoEndpoint endpoint, Long userId, String serviceId) {

        AlfrescoContext alfrescoContext = new AlfrescoContext(endpoint.getId().toString())
                                                .withRepositoryBaseUrl(endpoint.getRepositoryUrl())
                                                .withShareBaseUrl(endpoint.getShareUrl())
                                                .withVersion(endpoint.getVersion())
                                                .withSitesFolderPath(endpoint.getSitesPath())
                                                .withServiceId(serviceId);
        UserCredentials userCredentials = null;

        // A share_connector endpoint authenticates with a ticket fetched for this user and the
        // endpoint id as a string, wrapped as ROLE_TICKET credentials; every other type goes to
        // the credential service registered for that type.
        if ("share_connector".equals(endpoint.getAuthenticationType())) {
            String ticket = alfrescoOnPremiseTicketService.getTicket(userId, String.valueOf(endpoint.getId()));
            userCredentials = new UserCredentials("ROLE_TICKET", ticket);

        } else {
            // Credentials are looked up by user id and by the service id read back from the partly
            // built context.
            userCredentials = this.alfrescoServices.getUserCredentialService(endpoint.getAuthenticationType())
                    .getUserCredentials(userId, alfrescoContext.getServiceId());

            // SSO can only be enabled in this branch, so a share_connector endpoint never has it
            // turned on here.
            if ("sso".equals(endpoint.getAuthenticationType())) {
                alfrescoContext.enableSSO();
            }

        }

        // Whichever branch ran, its credentials are attached before build so the built context
        // carries them.
        alfrescoContext.withCredentials(userCredentials);

        return alfrescoContext.build();
    }

    /**
     * Checks for null first so the permission service is never handed a missing endpoint; both
     * error messages report the requested repository id.
     */
    private void checkPermissions(Long repositoryId, AlfrescoEndpoint endpoint, User currentUser) {
        if (endpoint == null) {
            throw new NotFoundException("No Alfresco endpoint found with the given id: " + repositoryId);
        }

        if (!permissionService.canUseAlfrescoEndpoint(currentUser, endpoint)) {
            throw new NotPermittedException("Not allowed to use endpoint with the given id: " + repositoryId);
        }
    }
}
