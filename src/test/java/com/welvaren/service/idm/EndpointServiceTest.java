/*
 * Integration tests for endpoint settings, run with a logged-in user in the Spring security
 * context. The first test has a tenant admin create, update, list and delete basic-auth
 * credentials and an endpoint configuration that points at them. Along the way it checks that the
 * stored password is not the plain text but decrypts back through EndpointService. The second test
 * runs checkEndpoint against a LocalHttpServer and inspects the URL that was built, the status,
 * the parsed body and the request body the server received.
 */
package com.welvaren.service.idm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.LocalHttpServer;
import com.welvaren.domain.idm.Tenant;
import com.welvaren.domain.idm.User;
import com.welvaren.model.editor.EndpointCheckResultRepresentation;
import com.welvaren.model.editor.kickstart.TypedValueObject;
import com.welvaren.model.idm.CreateEndpointBasicAuthRepresentation;
import com.welvaren.model.idm.EndpointBasicAuthRepresentation;
import com.welvaren.model.idm.EndpointConfigurationRepresentation;
import com.welvaren.model.idm.EndpointRequestHeaderRepresentation;
import com.welvaren.repository.idm.EndpointBasicAuthRepository;
import com.welvaren.service.api.EndpointService;
import com.welvaren.service.exception.NotPermittedException;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;

class EndpointServiceTest extends AbstractIntegrationTest {

    @Autowired
    private AlfrescoIdmEndpointService idmEndpointService;

    @Autowired
    private EndpointService endpointService;

    @Autowired
    private EndpointBasicAuthRepository basicAuthRepository;

    @AfterEach
    void clearUser() {
        // The login made by a test lives in the shared security context, so it is cleared here to
        // keep it out of the next test.
        SecurityContextHolder.clearContext();
    }

    /**
     * Saves the tenant straight through the inherited repository, with no service checks, and
     * returns the generated id.
     */
    private Long tenant(String name) {
        Tenant tenant = new Tenant();
        tenant.setName(name);
        return tenantRepository.save(tenant).getId();
    }

    /**
     * Reads the raw column value as persisted; get() throws if the row is gone, which the final
     * assertion of the first test relies on not happening.
     */
    private String storedPassword(Long basicAuthId) {
        return basicAuthRepository.findById(basicAuthId).get().getPassword();
    }

    /**
     * The check test passes URL values matched by id (for ${id} in the path) and parameters
     * matched by name (for query or body placeholders), so only one of the two is set in each
     * call.
     */
    private static TypedValueObject value(String id, String name, String type, String value) {
        TypedValueObject object = new TypedValueObject();
        object.setId(id);
        object.setName(name);
        object.setType(type);
        object.setValue(value);
        return object;
    }

    @Test
    void tenantAdminKeepsBasicAuthsAndEndpointsOfTheTenantWithEncryptedPasswords() {
        Long tenantId = tenant("endpoints");
        User admin = new User();
        admin.setTenantId(tenantId);
        admin.setEmail("admin@endpoints.example.com");
        admin = userRepository.save(admin);
        login(admin, "tenant-admin");

        CreateEndpointBasicAuthRepresentation auth = new CreateEndpointBasicAuthRepresentation();
        auth.setTenantId(tenantId);
        auth.setName("crm");
        auth.setUsername("svc");
        auth.setPassword("pw1");
        Long authId = idmEndpointService.createBasicAuthConfiguration(auth).getId();
        assertThat(storedPassword(authId)).isNotEqualTo("pw1");
        assertThat(endpointService.getDecryptedBasicAuthPassword(storedPassword(authId))).isEqualTo("pw1");
        auth.setUsername("svc2");
        auth.setPassword("pw2");
        // The same representation is reused, so tenant and name stay and only username and
        // password change.
        idmEndpointService.updateBasicAuthConfiguration(authId, auth);
        assertThat(endpointService.getDecryptedBasicAuthPassword(storedPassword(authId))).isEqualTo("pw2");

        EndpointRequestHeaderRepresentation header = new EndpointRequestHeaderRepresentation();
        header.setName("X-Key");
        header.setValue("k1");
        EndpointConfigurationRepresentation config = new EndpointConfigurationRepresentation();
        config.setTenantId(tenantId);
        config.setName("crm-api");
        config.setProtocol("https");
        config.setHost("crm.example.com");
        config.setPort("8443");
        config.setPath("/v1");
        config.setBasicAuthId(authId);
        config.setRequestHeaders(Collections.singletonList(header));
        Long configId = idmEndpointService.createEndpointConfiguration(config).getId();
        config.setHost("crm2.example.com");
        // Only the host differs from the create call, and the assertions show protocol and request
        // headers survive the update.
        EndpointConfigurationRepresentation updated = idmEndpointService.updateEndpointConfiguration(configId, config);
        assertThat(updated.getHost()).isEqualTo("crm2.example.com");
        assertThat(updated.getProtocol()).isEqualTo("https");
        assertThat(updated.getRequestHeaders()).extracting(EndpointRequestHeaderRepresentation::getValue).containsExactly("k1");
        assertThat(idmEndpointService.getAllEndpointConfigurations(tenantId, true)).extracting(EndpointConfigurationRepresentation::getBasicAuthId).containsExactly(authId);
        assertThat(idmEndpointService.getAllBasicAuthConfigurations(tenantId)).extracting(EndpointBasicAuthRepresentation::getUsername).containsExactly("svc2");
        Long otherTenantId = tenant("other");
        // A tenant admin asking for a tenant other than their own gets NotPermittedException
        // rather than an empty list.
        assertThatThrownBy(() -> idmEndpointService.getAllBasicAuthConfigurations(otherTenantId)).isInstanceOf(NotPermittedException.class);

        // The endpoint that references the credentials is removed before the credentials
        // themselves.
        idmEndpointService.deleteEndpointConfiguration(configId, tenantId);
        idmEndpointService.deleteBasicAuthConfiguration(authId, tenantId);
        assertThat(idmEndpointService.getAllEndpointConfigurations(tenantId, true)).isEmpty();
        assertThat(idmEndpointService.getAllBasicAuthConfigurations(tenantId)).isEmpty();
        // After deletion the credentials no longer appear in the listing, yet the row is still in
        // the repository.
        assertThat(basicAuthRepository.findById(authId)).isPresent();
    }

    @Test
    void checkEndpointCallsTheConfiguredEndpointAndReturnsStatusAndBody() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.answer = "{\"ok\": true}";
            // Tenant 6 and the two null arguments are passed as they stand; the port comes from
            // the local server, so the URL is only known at run time.
            Long configId = endpointService.createConfiguration(6L, "check", "http", "localhost", server.port(), "/svc", null, null).getId();
            List<TypedValueObject> urlValues = Collections.singletonList(value("id", null, "string", "9"));
            List<TypedValueObject> params = Collections.singletonList(value(null, "q", "string", "x"));

            EndpointCheckResultRepresentation result = endpointService.checkEndpoint("GET", configId, "items/${id}", urlValues, params, Collections.emptyList());
            assertThat(result.getEndpointUrl()).isEqualTo("http://localhost:" + server.port() + "/svc/items/9?q=x");
            assertThat(result.getStatusCode()).isEqualTo(200);
            assertThat(result.getResponseEntity().get("ok").asBoolean()).isTrue();

            server.status = 503;
            result = endpointService.checkEndpoint("GET", configId, "items/${id}", urlValues, params, Collections.emptyList());
            assertThat(result.getStatusCode()).isEqualTo(503);
            // A 503 answer is still reported with its status code, but no parsed response entity
            // is returned.
            assertThat(result.getResponseEntity()).isNull();

            // a text value with a dollar sign and a slash is sent as it is
            server.status = 200;
            // The template leaves ${note} unquoted, so the substituted value must itself form a
            // JSON string for the server body to parse.
            endpointService.checkEndpoint("POST", configId, "items", Collections.emptyList(),
                    Collections.singletonList(value(null, "note", "string", "5$ off a/b")), "{\"note\": ${note}}", Collections.emptyList());
            assertThat(new ObjectMapper().readTree(server.body).path("note").asText()).isEqualTo("5$ off a/b");
        }
    }
}
