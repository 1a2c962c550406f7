package com.welvaren.service.runtime.integration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.domain.idm.PersistentToken;
import com.welvaren.domain.idm.Tenant;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.idm.UserAccount;
import com.welvaren.domain.idm.UserStatus;
import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.repository.idm.PersistentTokenRepository;
import com.welvaren.repository.idm.UserAccountRepository;
import com.welvaren.service.api.AlfrescoEndpointService;
import com.welvaren.service.common.UsageQuotaExceededException;
import com.welvaren.service.common.UsageQuotaService;
import com.welvaren.service.exception.ConflictingRequestException;
import com.welvaren.service.exception.NotPermittedException;
import com.welvaren.service.runtime.RelatedContentStreamProvider;
import com.welvaren.service.runtime.integration.alfresco.AlfrescoOnPremService;
import com.welvaren.service.runtime.integration.alfresco.AlfrescoOnPremiseTicketService;
import com.welvaren.service.runtime.integration.dto.AlfrescoEndpointRepresentation;
import com.welvaren.service.runtime.integration.dto.UserAccountCredentialsRepresentation;
import com.welvaren.service.runtime.integration.login.LoginService;
import com.welvaren.stubs.CmisServerLauncher;
import com.welvaren.stubs.RepositoryRestStandIn;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Repositories, accounts, login, tickets and browsing against the CMIS server and REST stand-in
 * that CmisServerLauncher starts on a free port.
 */
class ContentRepositoryTest extends AbstractIntegrationTest {

    /**
     * Started in a static initializer, so the server runs once when the class loads, before Spring
     * injects the fields, and every repository created in these tests points at this URL.
     */
    private static final String REPOSITORY_URL = CmisServerLauncher.start();

    @Autowired
    private AlfrescoOnPremService onPremService;
    @Autowired
    private AlfrescoOnPremiseTicketService ticketService;
    @Autowired
    private LoginService loginService;
    @Autowired
    private AlfrescoEndpointService endpointService;
    @Autowired
    private UserAccountRepository userAccountRepository;
    @Autowired
    private PersistentTokenRepository persistentTokenRepository;
    @Autowired
    private RelatedContentStreamProvider relatedContentStreamProvider;
    @Autowired
    private UsageQuotaService usageQuotaService;
    private User user;
    private String name;
    private String password;

    @BeforeEach
    void loginRepositoryUser() {
        Tenant tenant = new Tenant();
        tenant.setName(newKey());
        name = newKey();
        password = "pw-" + name;
        user = new User();
        user.setTenantId(tenantRepository.save(tenant).getId());
        user.setExternalId(name);
        user.setEmail(name + "@welvaren.local");
        user.setStatus(UserStatus.ACTIVE);
        user = userRepository.save(user);
        RepositoryRestStandIn.addUser(name, password);
        login(user, "tenant-admin");
    }

    @AfterEach
    void logout() {
        // Drops the authenticated user so the next test starts from its own login only.
        SecurityContextHolder.clearContext();
    }

    /**
     * Creates the repository in the tenant of whoever is logged in at the time of the call and
     * returns the stored representation whose id the tests use; with "default" the tests add
     * per-user accounts, with "share_connector" they rely on the secret.
     */
    private AlfrescoEndpointRepresentation repository(String authenticationType, String secret) {
        AlfrescoEndpointRepresentation repository = new AlfrescoEndpointRepresentation();
        repository.setName("repo");
        repository.setRepositoryUrl(REPOSITORY_URL);
        repository.setAuthenticationType(authenticationType);
        repository.setSecret(secret);
        repository.setSitesFolder("Sites");
        return onPremService.createRepository(repository);
    }

    private static UserAccountCredentialsRepresentation credentials(String username, String password) {
        UserAccountCredentialsRepresentation credentials = new UserAccountCredentialsRepresentation();
        credentials.setUsername(username);
        credentials.setPassword(password);
        return credentials;
    }

    @Test
    void createsUpdatesListsAndDeletesRepositories() {
        AlfrescoEndpointRepresentation repository = repository("default", null);
        onPremService.createRepositoryAccount(repository.getId(), credentials(name, password));
        // With false the listing leaves accountUsername null, with true it fills in the current
        // user's account name.
        assertThat(onPremService.getRepositories(null, false).getData()).extracting("name", "accountUsername").containsExactly(tuple("repo", null));
        assertThat(onPremService.getRepositories(null, true).getData()).extracting("name", "accountUsername").containsExactly(tuple("repo", name));

        // a new name keeps the accounts, a new authentication type drops them
        repository.setName("renamed");
        // Renaming alone keeps the account, as the next assertion shows; changing the
        // authentication type below leaves the repository without one.
        onPremService.updateRepository(repository.getId(), repository);
        assertThat(onPremService.getRepositories(null, true).getData()).extracting("name", "accountUsername").containsExactly(tuple("renamed", name));
        repository.setAuthenticationType("share_connector");
        repository.setSecret("shared-secret");
        onPremService.updateRepository(repository.getId(), repository);
        assertThat(onPremService.getRepositories(user.getTenantId(), true).getData()).extracting("name", "accountUsername")
                .containsExactly(tuple("renamed", null));
        // The secret is stored so that getDecryptedSecret has to turn it back into the plain
        // value.
        assertThat(endpointService.getDecryptedSecret(endpointService.getById(repository.getId()))).isEqualTo("shared-secret");

        onPremService.deleteRepository(repository.getId());
        assertThat(onPremService.getRepositories(null, true).getData()).isEmpty();
    }

    @Test
    void storesOnlyAccountsTheRepositoryAcceptsEncryptedAndUsesThemDecrypted() {
        // The id is kept as a String for the browsing calls, which take a string id, and as a Long
        // for the account calls.
        String repositoryId = String.valueOf(repository("default", null).getId());
        Long id = Long.valueOf(repositoryId);
        // A wrong password and an unknown user are both refused with NotPermittedException, so an
        // account is only stored after the repository has accepted its credentials.
        assertThatThrownBy(() -> onPremService.createRepositoryAccount(id, credentials(name, "wrong"))).isInstanceOf(NotPermittedException.class);
        assertThatThrownBy(() -> onPremService.createRepositoryAccount(id, credentials("nobody", password))).isInstanceOf(NotPermittedException.class);

        onPremService.createRepositoryAccount(id, credentials(name, password));
        // The account is found by the repository's service id, built from its id and name, plus
        // the owner; username and password differing from the plain values show they are stored
        // encrypted.
        UserAccount account = userAccountRepository.findByServiceIdAndOwnerId(endpointService.getServiceIdForRepository(id, "repo"), user.getId());
        assertThat(account.getUsername()).isNotEqualTo(name);
        assertThat(account.getPassword()).isNotEqualTo(password);
        assertThat(onPremService.getAllSites(repositoryId).getData()).isNotNull();

        RepositoryRestStandIn.addUser(name, "changed");
        assertThatThrownBy(() -> onPremService.getAllSites(repositoryId)).hasMessageContaining("Error while getting sites");
        onPremService.updateRepositoryAccount(id, credentials(name, "changed"));
        assertThat(onPremService.getAllSites(repositoryId).getData()).isNotNull();

        onPremService.deleteRepositoryAccount(id);
        assertThat(userAccountRepository.findByServiceIdAndOwnerId(endpointService.getServiceIdForRepository(id, "repo"), user.getId())).isNull();
        // With no account left, browsing fails with ConflictingRequestException rather than a
        // credential error.
        assertThatThrownBy(() -> onPremService.getAllSites(repositoryId)).isInstanceOf(ConflictingRequestException.class);
    }

    @Test
    void logsInAKnownUserWithTheRepositorysSecretOnly() throws Exception {
        // Login takes the repository's service id, not its numeric id.
        String endpoint = endpointService.getServiceIdForRepository(repository("share_connector", "login-secret").getId(), "repo");

        // The stored token records the user's id, tenant and the client address passed in.
        PersistentToken token = loginService.login(name, endpoint, "login-secret", "127.0.0.1", "test-agent");
        assertThat(persistentTokenRepository.findById(token.getSeries()).get()).extracting("userId", "tenantId", "ipAddress")
                .containsExactly(user.getId(), user.getTenantId(), "127.0.0.1");
        // An unknown user and a wrong secret both give null, not an exception.
        assertThat(loginService.login("unknown-" + name, endpoint, "login-secret", "127.0.0.1", "test-agent")).isNull();
        assertThat(loginService.login(name, endpoint, "wrong", "127.0.0.1", "test-agent")).isNull();

        // the secret of another tenant's repository logs in no one of this tenant
        login(newUser(newTenant()), "tenant-admin");
        String otherEndpoint = endpointService.getServiceIdForRepository(repository("share_connector", "other-secret").getId(), "repo");
        assertThat(loginService.login(name, otherEndpoint, "other-secret", "127.0.0.1", "test-agent")).isNull();
    }

    @Test
    void getsATicketFromTheRepositoryAndCachesIt() {
        RepositoryRestStandIn.setSecret("ticket-secret");
        String repositoryId = String.valueOf(repository("share_connector", "ticket-secret").getId());

        String ticket = ticketService.getTicket(user.getId(), repositoryId);
        assertThat(RepositoryRestStandIn.getTickets()).containsEntry(ticket, name);
        // A second call returns the same ticket from the cache; passing true forces a new one.
        assertThat(ticketService.getTicket(user.getId(), repositoryId)).isEqualTo(ticket);
        assertThat(ticketService.getTicket(user.getId(), repositoryId, true)).isNotEqualTo(ticket).isNotNull();

        // the repository refuses another secret: no ticket
        String otherRepositoryId = String.valueOf(repository("share_connector", "other-secret").getId());
        assertThat(ticketService.getTicket(user.getId(), otherRepositoryId)).isNull();
    }

    @Test
    void browsesSitesAndFoldersWithATicket() {
        RepositoryRestStandIn.setSecret("browse-secret");
        String repositoryId = String.valueOf(repository("share_connector", "browse-secret").getId());
        String site = newKey();
        Session session = cmisSession();
        // The Sites folder may already exist from another test on the same server, so it is reused
        // when present instead of being created again.
        Folder sites = session.existsPath("/Sites") ? (Folder) session.getObjectByPath("/Sites") : folder(session.getRootFolder(), "Sites");
        // Sites/<site>/documentLibrary holds a.txt and a sub folder with b.txt; the site listing
        // checks below read from this library.
        Folder library = folder(folder(sites, site), "documentLibrary");
        document(session, library, "a.txt");
        Folder sub = folder(library, "sub");
        document(session, sub, "b.txt");

        // contains rather than containsExactly, because sites from other tests stay on the shared
        // server; the title equals the folder name used as site id.
        assertThat(onPremService.getAllSites(repositoryId).getData()).extracting("siteId", "title").contains(tuple(site, site));
        assertThat(onPremService.getContentInSite(repositoryId, site).getData()).extracting("title", "folder")
                .containsExactlyInAnyOrder(tuple("a.txt", false), tuple("sub", true));
        // The same sub folder is reached once by its path within the site and once by its CMIS
        // object id.
        assertThat(onPremService.getContentInFolderByPath(repositoryId, site, "sub").getData()).extracting("title").containsExactly("b.txt");
        assertThat(onPremService.getContentInFolder(repositoryId, sub.getId()).getData()).extracting("title").containsExactly("b.txt");
    }

    @Test
    void fetchesARepositoryDocumentWithItsSizeSoTheQuotaApplies() throws Exception {
        Long id = repository("default", null).getId();
        onPremService.createRepositoryAccount(id, credentials(name, password));
        Session session = cmisSession();
        RelatedContent content = new RelatedContent();
        content.setCreatedBy(user);
        content.setSource(endpointService.getServiceIdForRepository(id, "repo"));
        // document() writes the name as content, and "eighteen-bytes.txt" is 18 bytes in UTF-8,
        // hence the expected size of 18.
        content.setSourceId(document(session, session.getRootFolder(), "eighteen-bytes.txt"));
        // The stream is closed at once; only the size recorded on content is checked.
        relatedContentStreamProvider.processExternalContentStream(content).close();
        assertThat(content.getContentSize()).isEqualTo(18L);

        // The quota service is unwrapped from its Spring proxy so the field is set on the real
        // object; a limit of 17, one byte below the document, makes the second fetch throw.
        Object quota = AopTestUtils.getTargetObject(usageQuotaService);
        ReflectionTestUtils.setField(quota, "maxTotalContentSize", 17L);
        try {
            assertThatThrownBy(() -> relatedContentStreamProvider.processExternalContentStream(content)).isInstanceOf(UsageQuotaExceededException.class);
        } finally {
            // Set back to -1 even when the assertion fails, so later tests in the shared context
            // don't run against the 17-byte limit.
            ReflectionTestUtils.setField(quota, "maxTotalContentSize", -1L);
        }
    }

    private Session cmisSession() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());
        parameters.put(SessionParameter.ATOMPUB_URL, REPOSITORY_URL + CmisServerLauncher.CMIS_PATH);
        parameters.put(SessionParameter.USER, name);
        parameters.put(SessionParameter.PASSWORD, password);
        return SessionFactoryImpl.newInstance().getRepositories(parameters).get(0).createSession();
    }

    private static Folder folder(Folder parent, String folderName) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
        properties.put(PropertyIds.NAME, folderName);
        return parent.createFolder(properties);
    }

    /**
     * Stores the document name itself as its text/plain content, so the content length is the
     * name's UTF-8 byte count; returns the object id, which the tests use as the source id.
     */
    private static String document(Session session, Folder parent, String documentName) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
        properties.put(PropertyIds.NAME, documentName);
        byte[] content = documentName.getBytes(StandardCharsets.UTF_8);
        return parent.createDocument(properties, session.getObjectFactory().createContentStream(documentName, content.length, "text/plain",
                new ByteArrayInputStream(content)), VersioningState.NONE).getId();
    }
}
