/*
 * Integration tests for tenants and the settings they own, each test creating its own tenant
 * through TenantService. The first covers creation, update events, logo replacement and a delete
 * that removes or unlinks what the tenant owns. The second shows tenant config properties
 * overriding the default password rules and date format. The third covers content repository
 * endpoints, with an encrypted secret, service ids and soft delete. The fourth stores a JDBC data
 * source and checks it with a live H2 connection. Logins go through the shared security context,
 * which is cleared after each test.
 */
package com.welvaren.service.idm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.domain.common.ImageUpload;
import com.welvaren.domain.idm.Group;
import com.welvaren.domain.idm.Tenant;
import com.welvaren.domain.idm.TenantConfigProperty;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.idm.UserStatus;
import com.welvaren.domain.integration.AlfrescoEndpoint;
import com.welvaren.model.editor.DataSourceCheckResultRepresentation;
import com.welvaren.model.idm.DataSourceRepresentation;
import com.welvaren.repository.common.ImageUploadRepository;
import com.welvaren.repository.idm.AlfrescoEndpointRepository;
import com.welvaren.repository.idm.GroupRepository;
import com.welvaren.repository.idm.TenantEventRepository;
import com.welvaren.service.api.AlfrescoEndpointService;
import com.welvaren.service.api.DataSourceService;
import com.welvaren.service.api.TenantConfigService;
import com.welvaren.service.exception.NotPermittedException;
import com.welvaren.service.runtime.integration.dto.AlfrescoEndpointRepresentation;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.core.context.SecurityContextHolder;

class TenantsTest extends AbstractIntegrationTest {

    @Autowired
    private TenantService tenantService;

    @Autowired
    private TenantConfigServiceImpl tenantConfigService;

    @Autowired
    private AlfrescoEndpointService alfrescoEndpointService;

    @Autowired
    private AlfrescoEndpointRepository alfrescoEndpointRepository;

    @Autowired
    private AlfrescoIdmDataSourceService idmDataSourceService;

    @Autowired
    private DataSourceService dataSourceService;

    @Autowired
    private TenantEventRepository tenantEventRepository;

    @Autowired
    private GroupRepository groupRepository;

    @Autowired
    private ImageUploadRepository imageUploadRepository;

    @Autowired
    private ObjectMapper objectMapper;

    @AfterEach
    void clearUser() {
        // Clears the login made by loginAdmin or login so the next test starts unauthenticated.
        SecurityContextHolder.clearContext();
    }

    /** A user of the tenant, authenticated as tenant admin. */
    private User loginAdmin(Long tenantId, String email) {
        User user = new User();
        user.setTenantId(tenantId);
        user.setEmail(email);
        user.setStatus(UserStatus.ACTIVE);
        user = userRepository.save(user);
        login(user, "tenant-admin");
        return user;
    }

    /**
     * Saves the group through the repository, with no service rules applied; type takes the Group
     * TYPE_ constants.
     */
    private Group group(Long tenantId, String name, int type) {
        Group group = new Group();
        group.setTenantId(tenantId);
        group.setName(name);
        group.setType(type);
        return groupRepository.save(group);
    }

    @Test
    void tenantsAreCreatedUpdatedGivenALogoAndDeletedWithWhatTheyOwn() throws Exception {
        // A tenant-admin user with no tenant of its own performs the tenant management calls that
        // follow.
        loginAdmin(null, "manager@tenants.example.com");
        Tenant tenant = tenantService.createTenant("tenants-acme", "acme.example.com", 10, true);
        assertThat(tenantService.getTenant(tenant.getId()).getDomain()).isEqualTo("acme.example.com");
        assertThat(tenantService.findTenantsByName("tenants-acme")).extracting(Tenant::getId).containsExactly(tenant.getId());
        // getAllTenants returns rows as arrays, with the id at index 0 and the name at index 1.
        assertThat(tenantService.getAllTenants()).anyMatch(row -> tenant.getId().equals(row[0]) && "tenants-acme".equals(row[1]));

        // Renaming and passing false for the last flag each leave a tenant event, as the three
        // expected event types show.
        Tenant updated = tenantService.updateTenant(tenant, "acme2", "acme.example.com", null, false);
        assertThat(updated.getLastUpdate()).isNotNull();
        assertThat(tenantService.getTenant(tenant.getId()).getName()).isEqualTo("acme2");
        assertThat(tenantEventRepository.findByTenantIdOrderByEventTimeDesc(tenant.getId()))
                .extracting(event -> event.getEventType())
                .containsExactlyInAnyOrder("tenantCreated", "tenantNameChanged", "tenantDeactivated");

        ImageUpload first = tenantService.updateLogo(new MockMultipartFile("f", "a.png", "image/png", new byte[] {1, 2}), tenant.getId());
        // The second upload replaces the first: the tenant points at the new image and the old
        // upload row is removed.
        ImageUpload second = tenantService.updateLogo(new MockMultipartFile("f", "b.png", "image/png", new byte[] {3}), tenant.getId());
        assertThat(tenantService.getTenant(tenant.getId()).getLogoId()).isEqualTo(second.getId());
        assertThat(imageUploadRepository.findById(first.getId())).isEmpty();

        // what the tenant owns
        User member = loginAdmin(tenant.getId(), "member@acme.example.com");
        group(tenant.getId(), "admins", Group.TYPE_SYSTEM_GROUP);
        group(tenant.getId(), "sales", Group.TYPE_FUNCTIONAL_GROUP);
        tenantConfigService.createProperty(tenant.getId(), "global-date-format", "YYYY-MM-DD");
        dataSourceService.createDataSource(tenant.getId(), "crm", "{}");
        AlfrescoEndpointRepresentation endpoint = new AlfrescoEndpointRepresentation();
        endpoint.setTenantId(tenant.getId());
        endpoint.setName("repo");
        endpoint.setRepositoryUrl("http://localhost:1/alfresco");
        endpoint.setAuthenticationType("basic");
        alfrescoEndpointService.createEndpoint(endpoint);
        // Creates 500 extra users; the check after deletion reads a page of 1000, so any that
        // stayed linked to the tenant would show.
        for (int i = 0; i < 500; i++) {
            newUser(tenant.getId());
        }

        tenantService.deleteTenant(tenant.getId());
        assertThat(userRepository.findByTenantId(tenant.getId(), PageRequest.of(0, 1000))).isEmpty();
        assertThat(tenantService.getTenant(tenant.getId())).isNull();
        // The member's row survives the delete but is left with no tenant and INACTIVE status.
        User unlinked = userRepository.findById(member.getId()).get();
        assertThat(unlinked.getTenantId()).isNull();
        assertThat(unlinked.getStatus()).isEqualTo(UserStatus.INACTIVE);
        assertThat(groupRepository.findSystemGroupsByTenantId(tenant.getId())).isEmpty();
        assertThat(groupRepository.findFunctionalGroupsByTenantId(tenant.getId())).isEmpty();
        assertThat(tenantEventRepository.findByTenantIdOrderByEventTimeDesc(tenant.getId())).isEmpty();
        assertThat(tenantConfigService.getPropertiesForTenant(tenant.getId())).isEmpty();
        assertThat(dataSourceService.getDataSourcesForTenant(tenant.getId())).isEmpty();
        // The lookup includes soft-deleted endpoints, so the endpoint row itself must be gone, not
        // just marked deleted.
        assertThat(alfrescoEndpointRepository.findByTenantIdIncludeDeleted(tenant.getId())).isEmpty();
    }

    @Test
    void tenantSettingsDecidePasswordRulesAndDateFormatBeforeTheDefaults() {
        Long tenantId = tenantService.createTenant("settings", null, null, true).getId();
        // With no properties set, the default minimum length applies: "short" (5 chars) fails and
        // "longenough" passes, and the date format falls back to D-M-YYYY.
        assertThat(tenantConfigService.getPasswordMinLength(tenantId)).isEqualTo(TenantConfigService.DEFAULT_PASSWORD_MIN_LENGTH);
        assertThat(tenantConfigService.isUserPasswordValid(tenantId, "short")).isFalse();
        assertThat(tenantConfigService.isUserPasswordValid(tenantId, "longenough")).isTrue();
        assertThat(tenantConfigService.getGlobalDateFormat(tenantId)).isEqualTo("D-M-YYYY");

        TenantConfigProperty minLength = tenantConfigService.createProperty(tenantId, "security.password.constraints.min-length", "4");
        TenantConfigProperty regExp = tenantConfigService.createProperty(tenantId, "security.password.constraints.reg-exp", "[a-z]+");
        tenantConfigService.createProperty(tenantId, "global-date-format", "YYYY-MM-DD");
        // With min length 4 and regex [a-z]+, "short" now passes, while "abc1" meets the length
        // but fails the regex because of its digit.
        assertThat(tenantConfigService.isUserPasswordValid(tenantId, "short")).isTrue();
        assertThat(tenantConfigService.isUserPasswordValid(tenantId, "abc1")).isFalse();
        assertThat(tenantConfigService.getGlobalDateFormat(tenantId)).isEqualTo("YYYY-MM-DD");

        minLength.setPropertyValue("6");
        tenantConfigService.updateProperty(minLength);
        assertThat(tenantConfigService.getById(minLength.getId()).getPropertyValue()).isEqualTo("6");
        // Raising the minimum to 6 makes the 5-letter "short" fail again.
        assertThat(tenantConfigService.isUserPasswordValid(tenantId, "short")).isFalse();

        tenantConfigService.deleteProperty(regExp);
        assertThat(tenantConfigService.getPropertiesForTenantAndKey(tenantId, "security.password.constraints.reg-exp")).isEmpty();
        // After the regex is removed, only min-length and the date format remain, and "abcde1"
        // passes because length is the sole rule left.
        assertThat(tenantConfigService.getPropertiesForTenant(tenantId)).hasSize(2);
        assertThat(tenantConfigService.isUserPasswordValid(tenantId, "abcde1")).isTrue();
    }

    @Test
    void contentRepositoryEndpointsKeepTheirSecretEncrypted() {
        Long tenantId = tenantService.createTenant("repos", null, null, true).getId();
        AlfrescoEndpointRepresentation rep = new AlfrescoEndpointRepresentation();
        rep.setTenantId(tenantId);
        rep.setName("main");
        rep.setRepositoryUrl("http://localhost:1/alfresco");
        rep.setAuthenticationType("share_connector");
        // The caller encrypts the secret before creating the endpoint; the stored value differs
        // from the plain text and decrypts back to it.
        rep.setSecret(alfrescoEndpointService.getEncryptedSecret("s3cret"));
        AlfrescoEndpoint endpoint = alfrescoEndpointService.createEndpoint(rep);

        AlfrescoEndpoint stored = alfrescoEndpointService.getById(endpoint.getId());
        assertThat(stored.getSecret()).isNotEqualTo("s3cret");
        assertThat(alfrescoEndpointService.getDecryptedSecret(stored)).isEqualTo("s3cret");

        stored.setName("renamed");
        alfrescoEndpointService.updateEndpoint(stored);
        assertThat(alfrescoEndpointService.getEndpointsForTenant(tenantId)).extracting(AlfrescoEndpoint::getName).containsExactly("renamed");
        assertThat(alfrescoEndpointService.getActiveRepository(endpoint.getId(), tenantId)).isNotNull();

        // A service id built from the endpoint id and name maps back to the same endpoint id,
        // while an unrelated id such as "box" is not recognised.
        String serviceId = alfrescoEndpointService.getServiceIdForRepository(endpoint.getId(), "renamed");
        assertThat(alfrescoEndpointService.getEndpointIdForServiceId(serviceId)).isEqualTo(endpoint.getId());
        assertThat(alfrescoEndpointService.isAlfrescoEndpoint(serviceId)).isTrue();
        assertThat(alfrescoEndpointService.isAlfrescoEndpoint("box")).isFalse();

        alfrescoEndpointService.deleteEndpoint(stored);
        assertThat(alfrescoEndpointService.getEndpointsForTenant(tenantId)).isEmpty();
        // Deletion only marks the endpoint: it leaves the tenant listing but can still be loaded
        // by id, with its deleted field set.
        assertThat(alfrescoEndpointService.getById(endpoint.getId()).getDeleted()).isNotNull();
    }

    @Test
    void tenantDataSourcesAreKeptAndCheckedWithARealConnection() {
        Long tenantId = tenantService.createTenant("data", null, null, true).getId();
        User admin = loginAdmin(tenantId, "admin@data.example.com");

        DataSourceRepresentation request = new DataSourceRepresentation();
        request.setName("orders");
        // DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive between connections, so
        // later checks reach the same database.
        request.getConfig().setJdbcUrl("jdbc:h2:mem:tenants-test-orders;DB_CLOSE_DELAY=-1");
        request.getConfig().setDriverClass("org.h2.Driver");
        request.getConfig().setUsername("sa");
        request.getConfig().setPassword("pw");
        DataSourceRepresentation created = idmDataSourceService.createDataSource(request);
        // The request carries no tenant; the created data source takes the logged-in admin's
        // tenant, and its returned config hides the password.
        assertThat(created.getTenantId()).isEqualTo(tenantId);
        assertThat(created.getConfig().getPassword()).isNull();

        // an update without a password keeps the stored one
        created.setName("orders2");
        // The representation sent back has a null password, and the stored one is kept; the check
        // reads it through the representation built with the last flag true.
        idmDataSourceService.updateDataSource(created.getId(), created);
        assertThat(new DataSourceRepresentation(dataSourceService.getById(created.getId()), objectMapper, true)
                .getConfig().getPassword()).isEqualTo("pw");
        List<DataSourceRepresentation> listed = idmDataSourceService.getDataSources(tenantId, true).getData();
        assertThat(listed).extracting(DataSourceRepresentation::getName).containsExactly("orders2");

        // a plain user of the tenant may not check the stored data source
        login(newUser(tenantId));
        // A user logged in without the tenant-admin role is refused with NotPermittedException,
        // and the admin is logged back in afterwards.
        assertThatThrownBy(() -> idmDataSourceService.checkDataSource(created)).isInstanceOf(NotPermittedException.class);
        login(admin, "tenant-admin");

        DataSourceCheckResultRepresentation check = idmDataSourceService.checkDataSource(created);
        assertThat(check.isConnected()).isTrue();
        // An unknown JDBC URL prefix makes the check report connected false with the "No suitable
        // driver" error message rather than throw.
        created.getConfig().setJdbcUrl("jdbc:nosuchdb:x");
        check = idmDataSourceService.checkDataSource(created);
        assertThat(check.isConnected()).isFalse();
        assertThat(check.getErrorMessage()).contains("No suitable driver");

        idmDataSourceService.deleteDataSource(created.getId());
        assertThat(idmDataSourceService.getDataSources(tenantId, true).getData()).isEmpty();
    }
}
