package com.welvaren.service.api;

import com.welvaren.domain.integration.AlfrescoEndpoint;
import com.welvaren.service.runtime.integration.dto.AlfrescoEndpointRepresentation;

import java.util.List;

/**
 * The content repositories (endpoints) configured for the tenants, and the service ids that user
 * accounts for them are stored under ("alfresco-<endpoint id>-<endpoint name>").
 */
public interface AlfrescoEndpointService {

    /**
     * Null when no endpoint has the id; deleted endpoints are returned too.
     */
    AlfrescoEndpoint getById(Long id);

    List<AlfrescoEndpoint> getEndpointsForTenant(Long tenantId);

    AlfrescoEndpoint getActiveRepository(Long id, Long tenantId);

    List<AlfrescoEndpoint> getEndpointsWithSecretForTenant(Long tenantId);

    void updateEndpoint(AlfrescoEndpoint endpoint);

    /**
     * Marks the endpoint deleted; the row stays.
     */
    void deleteEndpoint(AlfrescoEndpoint endpoint);

    AlfrescoEndpoint createEndpoint(AlfrescoEndpointRepresentation alfrescoEndpointRepresentation);

    void deleteAllEndpointsForTenant(Long tenantId);

    String getServiceIdForRepository(Long repositoryId, String repoName);

    /**
     * The endpoint id in a service id, or null when the service id names no endpoint.
     */
    Long getEndpointIdForServiceId(String serviceId);

    boolean isAlfrescoEndpoint(String serviceId);

    String getEncryptedSecret(String secret);

    String getDecryptedSecret(AlfrescoEndpoint alfrescoEndpoint);

}
