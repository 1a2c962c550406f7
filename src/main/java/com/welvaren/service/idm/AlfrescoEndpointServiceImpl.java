/*
 * Manages stored endpoint records per tenant through AlfrescoEndpointRepository, stamping created,
 * last-updated and deleted dates before saving. deleteEndpoint only marks a record as deleted.
 * deleteAllEndpointsForTenant first removes the user accounts tied to every endpoint, including
 * deleted ones, and then deletes the rows. Service ids are built from a fixed prefix, the endpoint
 * id and the endpoint name, while parsing an id back is left to AlfrescoIntegrationConstants.
 * Secrets pass through SecureKeyCipherService for encryption and decryption.
 */
package com.welvaren.service.idm;

import com.welvaren.domain.integration.AlfrescoEndpoint;
import com.welvaren.repository.idm.AlfrescoEndpointRepository;
import com.welvaren.service.api.AlfrescoEndpointService;
import com.welvaren.service.api.UserAccountService;
import com.welvaren.service.common.SecureKeyCipherService;
import com.welvaren.service.idm.validation.AlfrescoEndpointValidator;
import com.welvaren.service.runtime.integration.AlfrescoIntegrationConstants;
import com.welvaren.service.runtime.integration.alfresco.AlfrescoEndpointConverter;
import com.welvaren.service.runtime.integration.dto.AlfrescoEndpointRepresentation;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlfrescoEndpointServiceImpl implements AlfrescoEndpointService {
 
    @Autowired
    protected AlfrescoEndpointRepository alfrescoEndpointRepository;

    @Autowired
    protected UserAccountService accountService;

    @Autowired
    protected SecureKeyCipherService secureKeyCipherService;

    protected AlfrescoEndpointValidator alfrescoEndpointValidator = new AlfrescoEndpointValidator();

    @Override
    public AlfrescoEndpoint getById(Long id) {
        // Returns null, not an empty Optional, when no endpoint has the given id.
        return alfrescoEndpointRepository.findById(id).orElse(null);
    }

    @Override
    public List<AlfrescoEndpoint> getEndpointsForTenant(Long tenantId) {
        return alfrescoEndpointRepository.findByTenantId(tenantId);
    }

    @Override
    public AlfrescoEndpoint getActiveRepository(Long id, Long tenantId) {
        return alfrescoEndpointRepository.findActiveRepository(id, tenantId);
    }

    @Override
    public List<AlfrescoEndpoint> getEndpointsWithSecretForTenant(Long tenantId) {
        return alfrescoEndpointRepository.findWithSecretByTenantId(tenantId);
    }

    @Override
    public void updateEndpoint(AlfrescoEndpoint endpoint) {
        endpoint.setLastUpdated(new Date());
        alfrescoEndpointRepository.save(endpoint);
    }

    @Override
    public void deleteEndpoint(AlfrescoEndpoint endpoint) {
        // The row stays in the repository with a deleted timestamp; it is not removed.
        endpoint.setDeleted(new Date());
        alfrescoEndpointRepository.save(endpoint);
    }

    @Override
    public AlfrescoEndpoint createEndpoint(AlfrescoEndpointRepresentation alfrescoEndpointRepresentation) {
        // Validation runs before conversion, so an invalid representation is rejected before any
        // entity is built or saved. Created and last-updated come from two separate Date calls and
        // can differ slightly.
        alfrescoEndpointValidator.validate(alfrescoEndpointRepresentation);

        AlfrescoEndpoint alfrescoEndpoint = AlfrescoEndpointConverter.convertToEntity(alfrescoEndpointRepresentation);
        alfrescoEndpoint.setCreated(new Date());
        alfrescoEndpoint.setLastUpdated(new Date());

        return alfrescoEndpointRepository.save(alfrescoEndpoint);
    }

    @Override
    public void deleteAllEndpointsForTenant(Long tenantId) {
        // Deleted endpoints are loaded too, so accounts tied to soft-deleted endpoints are removed
        // as well. This step must come before deleteByTenantId, because each service id is built
        // from a row's id and name.
        List<AlfrescoEndpoint> endpoints = alfrescoEndpointRepository.findByTenantIdIncludeDeleted(tenantId);
        for (AlfrescoEndpoint endpoint : endpoints) {
            accountService.deleteAllAccountsForService(getServiceIdForRepository(endpoint.getId(), endpoint.getName()));
        }

        alfrescoEndpointRepository.deleteByTenantId(tenantId);
    }

    @Override
    public String getServiceIdForRepository(Long repositoryId, String repoName) {
        // For example, repository 7 named docs gives the fixed prefix followed by 7-docs.
        String id = "alfresco-" + repositoryId + "-" + repoName;
        return id;
    }
    
    @Override
    public Long getEndpointIdForServiceId(String serviceId) {
        return AlfrescoIntegrationConstants.getOnPremiseRepositoryIdForServiceId(serviceId);
    }

    @Override
    public boolean isAlfrescoEndpoint(String serviceId) {
        // True exactly when the service id parses back to a non-null endpoint id.
        return getEndpointIdForServiceId(serviceId) != null;
    }

    @Override
    public String getEncryptedSecret(String secret) {
        return secureKeyCipherService.encrypt(secret);
    }

    @Override
    public String getDecryptedSecret(AlfrescoEndpoint alfrescoEndpoint) {
        return secureKeyCipherService.decrypt(alfrescoEndpoint.getSecret());
    }
}
