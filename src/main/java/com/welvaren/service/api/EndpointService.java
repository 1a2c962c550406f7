/*
 * Declares the operations on two related kinds of tenant records: basic-auth entries holding a
 * username and password, and endpoint configurations made of protocol, host, port and path that
 * may point to a basic-auth entry through basicAuthId. Create, update and delete calls take the
 * acting user as an argument. The two setters let the repositories behind an implementation be
 * swapped from outside.
 */
package com.welvaren.service.api;

import com.welvaren.domain.idm.EndpointBasicAuth;
import com.welvaren.domain.idm.EndpointConfiguration;
import com.welvaren.domain.idm.User;
import com.welvaren.model.editor.EndpointCheckResultRepresentation;
import com.welvaren.model.editor.kickstart.TypedValueObject;
import com.welvaren.repository.idm.EndpointBasicAuthRepository;
import com.welvaren.repository.idm.EndpointConfigurationRepository;

import java.util.List;

/**
 * Endpoint configurations and basic-auth entries of the tenants, used by REST call tasks, and the
 * check of an endpoint with a real call.
 */
public interface EndpointService {

    /**
     * Values for the URL, the request body and the request headers arrive as separate typed lists,
     * and endpointConfigurationId names the stored configuration the check runs against.
     */
    EndpointCheckResultRepresentation checkEndpoint(String httpMethod, Long endpointConfigurationId, String restUrl,
            List<TypedValueObject> urlValues, List<TypedValueObject> requestValues, List<TypedValueObject> requestHeaderValues);

    /**
     * Same check, plus a JSON template that describes how the request body is mapped.
     */
    EndpointCheckResultRepresentation checkEndpoint(String httpMethod, Long endpointConfigurationId, String restUrl,
            List<TypedValueObject> urlValues, List<TypedValueObject> requestValues, String requestMappingJSONTemplate,
            List<TypedValueObject> requestHeaderValues);

    EndpointBasicAuth getBasicAuthById(Long id);

    List<EndpointBasicAuth> getBasicAutsForTenant(Long tenantId);

    EndpointBasicAuth createBasicAuth(Long tenantId, String name, String username, String password, User currentUser);

    EndpointBasicAuth updateBasicAuth(Long id, Long tenantId, String name, String username, String password, User currentUser);

    void deleteBasicAuth(Long id, User user);

    EndpointConfiguration getConfigurationById(Long id);

    EndpointConfiguration getConfigurationByName(String name);

    List<EndpointConfiguration> getConfigurationsForTenant(Long tenantId);

    EndpointConfiguration createConfiguration(Long tenantId, String name, String protocol, String host, String port, String path,
            Long basicAuthId, User user);

    /**
     * Same as the overload above, plus request headers passed as one string.
     */
    EndpointConfiguration createConfiguration(Long tenantId, String name, String protocol, String host, String port, String path,
            Long basicAuthId, User user, String requestHeaders);

    EndpointConfiguration updateConfiguration(Long id, Long tenantId, String name, String protocol, String host, String port,
            String path, Long basicAuthId, User currentUser);

    /**
     * Like the overload above, but also sets the request headers, held as a single string.
     */
    EndpointConfiguration updateConfiguration(Long id, Long tenantId, String name, String protocol, String host, String port,
            String path, Long basicAuthId, User currentUser, String requestHeaders);

    void deleteConfiguration(Long id, User user);

    void deleteAllEndpointsForTenant(Long tenantId);

    /**
     * Takes a password in its encrypted form and gives back the clear text.
     */
    String getDecryptedBasicAuthPassword(String encryptedPassword);

    void setBasicAuthRepository(EndpointBasicAuthRepository basicAuthRepository);

    void setConfigurationRepository(EndpointConfigurationRepository configurationRepository);
}
