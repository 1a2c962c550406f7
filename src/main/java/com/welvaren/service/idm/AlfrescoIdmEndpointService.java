/*
 * Exposes create, list, get, update and delete operations for basic-auth credentials and endpoint
 * configurations. It converts between representation objects and domain entities, which are stored
 * through the injected EndpointService. Every operation except the two reads called with
 * checkPermissions false first checks that the current user from SecurityUtils may manage the
 * tenant named in the request. Updates and deletes also load the existing record and check that
 * record's own tenant. Request headers travel as a list in representations but are stored as one
 * JSON string: the shared ObjectMapper writes them before each save and parses them back whenever
 * a configuration is turned into a representation.
 */
package com.welvaren.service.idm;

import com.welvaren.domain.idm.EndpointBasicAuth;
import com.welvaren.domain.idm.EndpointConfiguration;
import com.welvaren.domain.idm.User;
import com.welvaren.model.idm.CreateEndpointBasicAuthRepresentation;
import com.welvaren.model.idm.EndpointBasicAuthRepresentation;
import com.welvaren.model.idm.EndpointConfigurationRepresentation;
import com.welvaren.model.idm.EndpointRequestHeaderRepresentation;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.api.EndpointService;
import com.welvaren.service.exception.InternalServerErrorException;
import com.welvaren.service.exception.NotFoundException;
import com.welvaren.service.exception.NotPermittedException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlfrescoIdmEndpointService {

    private final Logger logger = LoggerFactory.getLogger(AlfrescoIdmEndpointService.class);

    /**
     * All persistence goes through this service; this class only adds permission checks and
     * conversion to and from representations.
     */
    @Autowired
    protected EndpointService endpointService;
    
    /**
     * Used only to turn the request header list into a JSON string and back.
     */
    @Autowired
    protected ObjectMapper mapper;

    /**
     * The tenant check uses the tenant id from the payload. The current user is passed on to the
     * service along with the new values.
     */
    public EndpointBasicAuthRepresentation createBasicAuthConfiguration(CreateEndpointBasicAuthRepresentation createBasicAuthRepresentation) {
        checkPermissions(createBasicAuthRepresentation.getTenantId());

        User user = SecurityUtils.getCurrentUserObject();
        EndpointBasicAuth endpointBasicAuth = endpointService.createBasicAuth(createBasicAuthRepresentation.getTenantId(), createBasicAuthRepresentation.getName(), createBasicAuthRepresentation.getUsername(), createBasicAuthRepresentation.getPassword(), user);
        
        return new EndpointBasicAuthRepresentation(endpointBasicAuth);
    }
    
    /**
     * Builds one representation per entity, in the order the service returns them.
     */
    public List<EndpointBasicAuthRepresentation> getAllBasicAuthConfigurations(Long tenantId) {
        checkPermissions(tenantId);
        List<EndpointBasicAuth> endpointBasicAuths = endpointService.getBasicAutsForTenant(tenantId);
        List<EndpointBasicAuthRepresentation> endpointBasicAuthRepresentations = new ArrayList<EndpointBasicAuthRepresentation>();
        for (EndpointBasicAuth endpointBasicAuth : endpointBasicAuths) {
            endpointBasicAuthRepresentations.add(new EndpointBasicAuthRepresentation(endpointBasicAuth));
        }
        return endpointBasicAuthRepresentations;
    }
    
    public EndpointBasicAuthRepresentation getBasicAuthConfiguration(Long id, Long tenantId) {
        checkPermissions(tenantId);
        EndpointBasicAuth endpointBasicAuth = endpointService.getBasicAuthById(id);
        // A missing id gives NotFoundException before the record's own tenant is known, so this
        // check comes before the second permission check.
        if (endpointBasicAuth == null) {
            throw new NotFoundException(String.format("Entity not found for id=%s", id));
        }
        // The record's tenant may differ from the tenantId argument. For example, a caller allowed
        // on tenant 1 who asks for an id owned by tenant 2 passes the first check but fails here
        // with NotPermittedException.
        checkPermissions(endpointBasicAuth.getTenantId());
        return new EndpointBasicAuthRepresentation(endpointBasicAuth);
    }
    
    public EndpointBasicAuthRepresentation updateBasicAuthConfiguration(Long basisAuthId, CreateEndpointBasicAuthRepresentation createBasicAuthRepresentation) {
        // Two checks run: one on the tenant the payload names and one on the tenant of the stored
        // record. Moving a credential from tenant 2 to tenant 1 therefore requires managing both
        // tenants.
        checkPermissions(createBasicAuthRepresentation.getTenantId());
        checkBasicAuthPermissions(basisAuthId);
        
        User user = SecurityUtils.getCurrentUserObject();
        EndpointBasicAuth endpointBasicAuth = endpointService.updateBasicAuth(basisAuthId, createBasicAuthRepresentation.getTenantId(), createBasicAuthRepresentation.getName(), createBasicAuthRepresentation.getUsername(), createBasicAuthRepresentation.getPassword(), user);
        
        return new EndpointBasicAuthRepresentation(endpointBasicAuth);
    }
    
    public void deleteBasicAuthConfiguration(Long basicAuthId, Long tenantId) {
        checkPermissions(tenantId);
        // Confirms that the record itself belongs to a tenant the user manages, not only the
        // tenantId argument.
        checkBasicAuthPermissions(basicAuthId);
        
        User user = SecurityUtils.getCurrentUserObject();
        endpointService.deleteBasicAuth(basicAuthId, user);
    }

    public EndpointConfigurationRepresentation createEndpointConfiguration(EndpointConfigurationRepresentation endpointConfigurationRepresentation) {
        checkPermissions(endpointConfigurationRepresentation.getTenantId());

        User user = SecurityUtils.getCurrentUserObject();
        // Headers are serialized before the save. The response is rebuilt from the returned
        // entity, so the headers it shows are parsed back from the stored JSON.
        EndpointConfiguration endpointConfiguration = endpointService.createConfiguration(endpointConfigurationRepresentation.getTenantId(), endpointConfigurationRepresentation.getName(), 
                endpointConfigurationRepresentation.getProtocol(), endpointConfigurationRepresentation.getHost(), endpointConfigurationRepresentation.getPort(), 
                endpointConfigurationRepresentation.getPath(), endpointConfigurationRepresentation.getBasicAuthId(), user, writeRequestHeaders(endpointConfigurationRepresentation));
        
        return new EndpointConfigurationRepresentation(endpointConfiguration, readRequestHeaders(endpointConfiguration));
    }
    
    public List<EndpointConfigurationRepresentation> getAllEndpointConfigurations(Long tenantId, Boolean checkPermissions) {
        // A null tenant id falls back to the current user's tenant.
        if (tenantId == null) {
            User user = SecurityUtils.getCurrentUserObject();
            tenantId = user.getTenantId();
        }
        // Passing false skips the tenant check entirely, so the caller must already have decided
        // the request is allowed.
        if (checkPermissions) {
        	checkPermissions(tenantId);
        }
        List<EndpointConfiguration> endpointConfigurations = endpointService.getConfigurationsForTenant(tenantId);
        List<EndpointConfigurationRepresentation> endpointConfigurationRepresentations = new ArrayList<EndpointConfigurationRepresentation>();
        for (EndpointConfiguration endpointConfiguration : endpointConfigurations) {
            endpointConfigurationRepresentations.add(new EndpointConfigurationRepresentation(endpointConfiguration, readRequestHeaders(endpointConfiguration)));
        }
        return endpointConfigurationRepresentations;
    }
    
    public EndpointConfigurationRepresentation getEndpointConfiguration(Long endpointConfigurationId, Long tenantId, Boolean checkPermissions) {
        if (tenantId == null) {
            User user = SecurityUtils.getCurrentUserObject();
            tenantId = user.getTenantId();
        }
        if (checkPermissions) {
        	checkPermissions(tenantId);
        }
        
        EndpointConfiguration endpointConfiguration = endpointService.getConfigurationById(endpointConfigurationId);
        if (endpointConfiguration == null) {
            throw new NotFoundException(String.format("There is no endpoint configuration for Id: %s", endpointConfigurationId));
        }
        
        // Unlike the basic-auth read, the record's tenant is checked through
        // SecurityUtils.checkSameTenantOrTenantManager rather than checkPermissions. This check
        // runs even when checkPermissions is false.
        SecurityUtils.checkSameTenantOrTenantManager(endpointConfiguration.getTenantId());

        return new EndpointConfigurationRepresentation(endpointConfiguration, readRequestHeaders(endpointConfiguration));
    }
    
    public EndpointConfigurationRepresentation updateEndpointConfiguration(Long endpointConfigurationId, EndpointConfigurationRepresentation endpointConfigurationRepresentation) {
        checkPermissions(endpointConfigurationRepresentation.getTenantId());
        // Checks the stored record's tenant in addition to the payload tenant checked above, so a
        // configuration cannot be moved out of a tenant the user does not manage.
        checkEndpointConfigurationPermissions(endpointConfigurationId);
        
        User user = SecurityUtils.getCurrentUserObject();
        EndpointConfiguration endpointConfiguration = endpointService.updateConfiguration(endpointConfigurationId, endpointConfigurationRepresentation.getTenantId(), 
                endpointConfigurationRepresentation.getName(), endpointConfigurationRepresentation.getProtocol(), endpointConfigurationRepresentation.getHost(), 
                endpointConfigurationRepresentation.getPort(), endpointConfigurationRepresentation.getPath(), endpointConfigurationRepresentation.getBasicAuthId(), 
                user, writeRequestHeaders(endpointConfigurationRepresentation));
        
        return new EndpointConfigurationRepresentation(endpointConfiguration, readRequestHeaders(endpointConfiguration));
    }
    
    public void deleteEndpointConfiguration(Long endpointConfigurationId, Long tenantId) {
        checkPermissions(tenantId);
        // Checks the tenant of the stored configuration, not just the tenantId argument.
        checkEndpointConfigurationPermissions(endpointConfigurationId);
        
        User user = SecurityUtils.getCurrentUserObject();
        endpointService.deleteConfiguration(endpointConfigurationId, user);
    }
    
    /**
     * Shared by every public method. The current user is looked up first only so the warning can
     * name them before NotPermittedException is thrown.
     */
    protected void checkPermissions(Long tenantId) {
        User user = SecurityUtils.getCurrentUserObject();
        if (!SecurityUtils.currentUserCanManageTenant(tenantId)) {
            logger.warn("Current user: " + user.getFullName() + " not allowed to manage endpoint configuration for tenant id: " + tenantId);
            throw new NotPermittedException();
        }
    }
    
    /**
     * When no credential has this id, no check is made and the caller goes on to the service call
     * with the same id.
     */
    private void checkBasicAuthPermissions(Long basicAuthId) {
        EndpointBasicAuth existing = endpointService.getBasicAuthById(basicAuthId);
        if (existing != null) {
            checkPermissions(existing.getTenantId());
        }
    }
    
    /**
     * Same pattern as the basic-auth check. A missing id skips the record-tenant check, leaving
     * only the payload or argument tenant check already done by the caller.
     */
    private void checkEndpointConfigurationPermissions(Long endpointConfigurationId) {
        EndpointConfiguration existing = endpointService.getConfigurationById(endpointConfigurationId);
        if (existing != null) {
            checkPermissions(existing.getTenantId());
        }
    }
    
    protected String writeRequestHeaders(EndpointConfigurationRepresentation endpointConfigurationRepresentation) {
        // A null or empty list stores null rather than "[]". An empty header list therefore comes
        // back from readRequestHeaders as null, not as an empty list.
        if (endpointConfigurationRepresentation.getRequestHeaders() != null && endpointConfigurationRepresentation.getRequestHeaders().size() > 0) {
            try {
                return mapper.writeValueAsString(endpointConfigurationRepresentation.getRequestHeaders());
            } catch (IOException e) {
                // Serialization failures become InternalServerErrorException, so the create or
                // update call stops before the service is called.
                throw new InternalServerErrorException("Error writing request headers", e);
            }
        }
        return null;
    }
    
    protected List<EndpointRequestHeaderRepresentation> readRequestHeaders(EndpointConfiguration endpointConfiguration) {
        // No stored value returns null. Stored text that does not parse as a list of header
        // representations fails with InternalServerErrorException, which aborts the whole read,
        // list or save response.
        if (endpointConfiguration.getRequestHeaders() != null) {
            try {
                return mapper.readValue(endpointConfiguration.getRequestHeaders(), new TypeReference<List<EndpointRequestHeaderRepresentation>>() {
                });
            } catch (IOException e) {
                throw new InternalServerErrorException("Error writing request headers", e);
            }
        }
        return null;
    }
}
