/*
 * Converts Alfresco endpoints between the persisted AlfrescoEndpoint entity and the
 * AlfrescoEndpointRepresentation DTO, and copies editable values from one entity onto another. All
 * three public methods are static. convertToEntity and updateEntity share updateEndpoint for the
 * same nine fields, then set the created and last-updated timestamps themselves.
 */
package com.welvaren.service.runtime.integration.alfresco;

import com.welvaren.domain.integration.AlfrescoEndpoint;
import com.welvaren.service.runtime.integration.dto.AlfrescoEndpointRepresentation;

import java.util.Date;

public class AlfrescoEndpointConverter {

    /**
     * Copies identity, tenant, connection, timestamp and sites folder fields one to one; a null
     * endpoint argument fails with a NullPointerException.
     */
    public static AlfrescoEndpointRepresentation convertToRepresentation(AlfrescoEndpoint alfrescoEndpoint) {
        AlfrescoEndpointRepresentation alfrescoEndpointRepresentation = new AlfrescoEndpointRepresentation();
        alfrescoEndpointRepresentation.setId(alfrescoEndpoint.getId());
        alfrescoEndpointRepresentation.setName(alfrescoEndpoint.getName());
        alfrescoEndpointRepresentation.setTenantId(alfrescoEndpoint.getTenantId());
        alfrescoEndpointRepresentation.setVersion(alfrescoEndpoint.getVersion());
        alfrescoEndpointRepresentation.setAuthenticationType(alfrescoEndpoint.getAuthenticationType());
        alfrescoEndpointRepresentation.setAlfrescoTenantId(alfrescoEndpoint.getAlfrescoTenantId());
        alfrescoEndpointRepresentation.setRepositoryUrl(alfrescoEndpoint.getRepositoryUrl());
        alfrescoEndpointRepresentation.setShareUrl(alfrescoEndpoint.getShareUrl());

        //secret should NOT be returned for security
        alfrescoEndpointRepresentation.setSecret(null);
        alfrescoEndpointRepresentation.setLastUpdated(alfrescoEndpoint.getLastUpdated());
        alfrescoEndpointRepresentation.setCreated(alfrescoEndpoint.getCreated());
        alfrescoEndpointRepresentation.setSitesFolder(alfrescoEndpoint.getSitesFolder());

        return alfrescoEndpointRepresentation;
    }

    /**
     * Builds a fresh entity from a representation. The id is not copied, so the result has no id,
     * and the secret is taken exactly as given, null included.
     */
    public static AlfrescoEndpoint convertToEntity(AlfrescoEndpointRepresentation alfrescoEndpointRepresentation) {
        AlfrescoEndpoint alfrescoEndpoint = new AlfrescoEndpoint();
        updateEndpoint(alfrescoEndpoint,
                       alfrescoEndpointRepresentation.getVersion(),
                        alfrescoEndpointRepresentation.getSecret(),
                        alfrescoEndpointRepresentation.getName(),
                        alfrescoEndpointRepresentation.getAlfrescoTenantId(),
                        alfrescoEndpointRepresentation.getRepositoryUrl(),
                        alfrescoEndpointRepresentation.getShareUrl(),
                        alfrescoEndpointRepresentation.getTenantId(),
                        alfrescoEndpointRepresentation.getAuthenticationType(),
                        alfrescoEndpointRepresentation.getSitesFolder());

        // Timestamps come from the representation unchanged here, unlike updateEntity, which
        // stamps the current time.
        alfrescoEndpoint.setLastUpdated(alfrescoEndpointRepresentation.getLastUpdated());
        alfrescoEndpoint.setCreated(alfrescoEndpointRepresentation.getCreated());
        return alfrescoEndpoint;
    }


    /**
     * Overwrites the nine shared fields of before with after's values, nulls included, and returns
     * the same before instance; before keeps its own id.
     */
    public static AlfrescoEndpoint updateEntity(AlfrescoEndpoint before, AlfrescoEndpoint after) {
        updateEndpoint(before,
                        after.getVersion(),
                        after.getSecret(),
                        after.getName(),
                        after.getAlfrescoTenantId(),
                        after.getRepositoryUrl(),
                        after.getShareUrl(),
                        after.getTenantId(),
                        after.getAuthenticationType(),
                        after.getSitesFolder());

        // lastUpdated becomes the current time whatever after holds, while created is copied from
        // after, so a null created on after clears it on before.
        before.setLastUpdated(new Date());
        before.setCreated(after.getCreated());
        return before;
    }

    /**
     * Sets exactly these nine fields and leaves id, created and lastUpdated to the callers.
     */
    private static void updateEndpoint(AlfrescoEndpoint alfrescoEndpoint, String version, String secret, String name,
                                String alfrescoTenantId, String repositoryUrl, String shareUrl, Long tenantId,
                                String authenticationType, String sitesFolder) {
        alfrescoEndpoint.setVersion(version);
        alfrescoEndpoint.setSecret(secret);
        alfrescoEndpoint.setName(name);
        alfrescoEndpoint.setAlfrescoTenantId(alfrescoTenantId);
        alfrescoEndpoint.setRepositoryUrl(repositoryUrl);
        alfrescoEndpoint.setShareUrl(shareUrl);
        alfrescoEndpoint.setTenantId(tenantId);
        alfrescoEndpoint.setAuthenticationType(authenticationType);
        alfrescoEndpoint.setSitesFolder(sitesFolder);
    }
}
