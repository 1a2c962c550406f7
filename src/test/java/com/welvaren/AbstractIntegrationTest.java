/*
 * Sets up the shared Spring Boot test context for the integration tests and gives subclasses
 * helpers to use it. Before the context starts, standInProperties points the Box and Google Drive
 * client settings at local HTTP servers and the Elasticsearch client at a node on a free port, and
 * sets the three event-processing cron settings to "-". The injected engine services and
 * repositories serve the helpers. Those helpers build BPMN XML from BPMN_HEAD, deploy it, and save
 * tenants and users whose names come from newKey, so repeated calls never collide in the shared
 * database. login puts a user into the thread's security context, and the caller must clear it
 * afterwards.
 */
package com.welvaren;

import com.welvaren.domain.idm.Tenant;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.idm.UserStatus;
import com.welvaren.repository.idm.TenantRepository;
import com.welvaren.repository.idm.UserRepository;
import com.welvaren.security.ActivitiAppUser;
import com.welvaren.stubs.BoxApiStandIn;
import com.welvaren.stubs.ElasticsearchNodeLauncher;
import com.welvaren.stubs.GoogleDriveApiStandIn;

import java.io.IOException;
import java.util.UUID;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * One application context for all tests, started as the program starts it.
 */
@SpringBootTest(classes = Application.class)
public abstract class AbstractIntegrationTest {

    /**
     * Opens a definitions element with the BPMN model namespace as default and the activiti prefix
     * declared; deployProcess appends one process element and the closing tags, so any other
     * caller must close both elements itself.
     */
    protected static final String BPMN_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:activiti=\"http://activiti.org/bpmn\""
            + " targetNamespace=\"http://welvaren.com/test\">";

    /**
     * Settings that beans read at context start, pointing at stand-ins started once per JVM on free ports.
     */
    @DynamicPropertySource
    static void standInProperties(DynamicPropertyRegistry registry) throws IOException {
        // The paths below are appended straight to the base URL with no separator, so every Box
        // endpoint lives under the one server returned by instance().
        String box = BoxApiStandIn.instance().getUrl();
        registry.add("box.disabled", () -> "false");
        registry.add("box.web.auth_uri", () -> box + "api/oauth2/authorize");
        registry.add("box.web.token_uri", () -> box + "oauth2/token");
        registry.add("box.web.client_id", () -> "welvaren-box-client");
        registry.add("box.web.client_secret", () -> "welvaren-box-secret");
        registry.add("box.web.redirect_uris", () -> "http://localhost:8080/box-callback");
        registry.add("box.api.base_url", () -> box + "2.0/");
        registry.add("box.api.upload_url", () -> box + "api/2.0/");
        String drive = GoogleDriveApiStandIn.instance().getUrl();
        registry.add("googledrive.web.disabled", () -> "false");
        registry.add("googledrive.web.auth_uri", () -> drive + "o/oauth2/auth");
        registry.add("googledrive.web.token_uri", () -> drive + "token");
        registry.add("googledrive.web.client_id", () -> "welvaren-drive-client");
        registry.add("googledrive.web.client_secret", () -> "welvaren-drive-secret");
        registry.add("googledrive.web.client_email", () -> "drive-client@localhost");
        registry.add("googledrive.web.redirect_uris", () -> "http://localhost:8080/drive-callback");
        registry.add("googledrive.web.client_x509_cert_url", () -> drive + "certs/client");
        registry.add("googledrive.web.auth_provider_x509_cert_url", () -> drive + "certs");
        registry.add("googledrive.web.javascript_origins", () -> "http://localhost:8080");
        registry.add("googledrive.api.root_url", () -> drive);
        // The port is read once into a local variable, so the supplier gives the same number each
        // time Spring asks for the property.
        int elasticSearchPort = ElasticsearchNodeLauncher.startOnFreePort();
        registry.add("elastic-search.server.port", () -> elasticSearchPort);
        // the tests run the event processing themselves
        registry.add("event.processing.cronExpression", () -> "-");
        // The expired-event and processed-action jobs get the same "-" value, so none of the three
        // scheduled jobs runs by itself during the tests.
        registry.add("event.processing.expired.cronExpression", () -> "-");
        registry.add("event.processing.processed.action.cronExpression", () -> "-");
    }

    @Autowired
    protected RepositoryService repositoryService;

    @Autowired
    protected RuntimeService runtimeService;

    @Autowired
    protected TaskService taskService;

    @Autowired
    protected TenantRepository tenantRepository;

    @Autowired
    protected UserRepository userRepository;

    /**
     * Deploys a process with the given key whose body holds the flow elements between a start and an end event.
     */
    protected String deployProcess(String key, String elements) {
        return deployProcess(key, elements, "");
    }

    protected String deployProcess(String key, String elements, String tenantId) {
        // The key and the elements are spliced in unescaped, so the key must be a valid XML id;
        // newKey meets this because its value starts with a letter.
        String xml = BPMN_HEAD + "<process id=\"" + key + "\" isExecutable=\"true\">" + elements + "</process></definitions>";
        // The resource name ends in ".bpmn20.xml", which is the suffix the engine's BPMN deployer
        // picks up; the deployment carries the given tenant id, so a tenant-scoped start must use
        // that same id.
        repositoryService.createDeployment().tenantId(tenantId).addString(key + ".bpmn20.xml", xml).deploy();
        return key;
    }

    /**
     * A new tenant; its id.
     */
    protected Long newTenant() {
        Tenant tenant = new Tenant();
        // The name gets the random key so that tenants saved by different tests in the one shared
        // database never share a name.
        tenant.setName("t" + newKey());
        return tenantRepository.save(tenant).getId();
    }

    /**
     * A new active user of the tenant (none for null) with an e-mail address of its own.
     */
    protected User newUser(Long tenantId) {
        User user = new User();
        user.setTenantId(tenantId);
        // Each user gets a unique address, and ContentTasksTest relies on this when it looks up
        // users by e-mail.
        user.setEmail(newKey() + "@welvaren.local");
        user.setStatus(UserStatus.ACTIVE);
        return userRepository.save(user);
    }

    /**
     * Makes the user the current user, with the given capabilities.
     */
    protected static void login(User user, String... capabilities) {
        // Replaces any authentication already on the thread with a token whose principal wraps the
        // user, whose credentials are null and whose authorities are the given capabilities; it
        // stays in place until something clears the context.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(new ActivitiAppUser(user), null, capabilities));
    }

    protected static String newKey() {
        // Yields "p" followed by the 32 hex digits of a random UUID, with the dashes removed, so
        // 33 characters. The leading letter makes it usable as a process key, as an XML id and
        // inside names.
        return "p" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * A process of start event, one user task with the given attributes and an end event.
     */
    protected String deployUserTaskProcess(String taskAttributes) {
        // taskAttributes goes straight into the userTask element, for example
        // activiti:assignee="x"; an empty argument gives a plain task. Each call deploys a new
        // key, so instances of different tests never share a definition.
        return deployProcess(newKey(), "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"task\"/>"
                + "<userTask id=\"task\" name=\"Task\" " + taskAttributes + "/>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"task\" targetRef=\"end\"/><endEvent id=\"end\"/>");
    }
}
