/*
 * Runs processes containing content service tasks against a local Box server, a local Google Drive
 * server and a CMIS repository. deployContentTask builds a flow from start to an "upload" user
 * task, then through the given content tasks in order, to an "after" user task and end, and
 * deploys it in the tenant's engine tenant. run starts an instance as the initiator, attaches
 * files to the upload field "docs" and completes "upload", which runs the content tasks. Each test
 * then checks either that the instance reached "after", with the files and metadata in the target
 * service, or that it is waiting at an authorization task until a signal resumes it. Both
 * thread-bound identities are reset after every test.
 */
package com.welvaren.runtime.activiti;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.domain.idm.User;
import com.welvaren.alfrescoconnector.UserCredentials;
import com.welvaren.alfrescoconnector.service.AlfrescoContentService;
import com.welvaren.alfrescoconnector.service.AlfrescoContext;
import com.welvaren.domain.integration.AlfrescoEndpoint;
import com.welvaren.domain.runtime.Form;
import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.repository.idm.AlfrescoEndpointRepository;
import com.welvaren.repository.runtime.FormRepository;
import com.welvaren.service.api.TenantConfigService;
import com.welvaren.service.api.UserAccountService;
import com.welvaren.service.exception.InternalServerErrorException;
import com.welvaren.service.runtime.RelatedContentService;
import com.welvaren.service.runtime.integration.ContentIntegrationService;
import com.welvaren.service.runtime.integration.alfresco.AlfrescoContextOnPremBuilder;
import com.welvaren.service.runtime.integration.box.BoxService;
import com.welvaren.service.runtime.integration.googledrive.GoogleDriveService;
import com.welvaren.stubs.BoxApiStandIn;
import com.welvaren.stubs.CmisServerLauncher;
import com.welvaren.stubs.GoogleDriveApiStandIn;
import com.welvaren.stubs.RepositoryRestStandIn;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.activiti.engine.impl.identity.Authentication;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.ContentStreamAllowed;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.DocumentTypeDefinitionImpl;
import org.activiti.engine.task.Task;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Processes with the content tasks as the kickstart converters write them (class of the activity
 * behavior, fields and modeler extension elements), run against the repository, Box and Drive
 * stand-ins.
 */
class ContentTasksTest extends AbstractIntegrationTest {

    /**
     * BPMN_HEAD declares no modeler prefix, so every modeler element carries this declaration
     * itself.
     */
    private static final String M = " xmlns:modeler=\"http://welvaren.com/modeler\"";

    @Autowired
    private TenantConfigService tenantConfigService;

    @Autowired
    private RelatedContentService relatedContentService;

    @Autowired
    private FormRepository formRepository;

    @Autowired
    private BoxService boxService;

    @Autowired
    private GoogleDriveService googleDriveService;

    @Autowired
    private ContentIntegrationService contentIntegrationService;

    @Autowired
    private AlfrescoEndpointRepository alfrescoEndpointRepository;

    @Autowired
    private UserAccountService userAccountService;

    @Autowired
    private AlfrescoContextOnPremBuilder alfrescoContextOnPremBuilder;

    @Autowired
    private AlfrescoContentService alfrescoContentService;

    @AfterEach
    void logout() {
        // Both the engine's authenticated user id and the Spring security context are
        // thread-bound; clearing both keeps one test's user from acting in the next.
        Authentication.setAuthenticatedUserId(null);
        SecurityContextHolder.clearContext();
    }

    static String field(String name, String value) {
        // CDATA lets values hold quotes, brackets and JSON, such as metaDataMapping, without
        // escaping; a value containing the CDATA end sequence would break the XML.
        return "<activiti:field name=\"" + name + "\"><activiti:string><![CDATA[" + value + "]]></activiti:string></activiti:field>";
    }

    static String element(String name, String value) {
        // For example, element("account-user-info-email", e) yields a
        // modeler:account-user-info-email element, with its own namespace declaration, whose text
        // is e unescaped.
        return "<modeler:" + name + M + ">" + value + "</modeler:" + name + ">";
    }

    /**
     * Start, a user task "upload" (where the files get attached), the content tasks (pairs of
     * behavior class and extension elements) in turn, a user task "after", end; deployed in the
     * tenant's engine tenant.
     */
    String deployContentTask(Long tenantId, String... behaviorsAndElements) {
        StringBuilder flow = new StringBuilder("<startEvent id=\"start\"/><sequenceFlow id=\"f0\" sourceRef=\"start\" targetRef=\"upload\"/>"
                + "<userTask id=\"upload\"/>");
        String previous = "upload";
        // The arguments come in pairs: an even index holds the simple class name of the behavior
        // and the next index holds its extension elements. An odd count fails at i + 1. Two pairs
        // give tasks content0 and content2 joined by flows f1 and f3.
        for (int i = 0; i < behaviorsAndElements.length; i += 2) {
            // The behavior class is resolved from the com.welvaren.runtime.activiti.bean package.
            // Each task is entered from the previous node, starting with "upload".
            flow.append("<sequenceFlow id=\"f").append(i + 1).append("\" sourceRef=\"").append(previous).append("\" targetRef=\"content").append(i)
                    .append("\"/><serviceTask id=\"content").append(i).append("\" activiti:class=\"com.welvaren.runtime.activiti.bean.")
                    .append(behaviorsAndElements[i]).append("\"><extensionElements>").append(behaviorsAndElements[i + 1]).append("</extensionElements></serviceTask>");
            previous = "content" + i;
        }
        // With no pairs, "upload" leads straight to "after".
        flow.append("<sequenceFlow id=\"fa\" sourceRef=\"").append(previous).append("\" targetRef=\"after\"/><userTask id=\"after\"/>"
                + "<sequenceFlow id=\"fe\" sourceRef=\"after\" targetRef=\"end\"/><endEvent id=\"end\"/>");
        // The engine tenant is "tenant_" plus the tenant id, the same form run uses when it starts
        // the instance.
        return deployProcess(newKey(), flow.toString(), "tenant_" + tenantId);
    }

    /**
     * Starts the process as the initiator, attaches the files to the upload field "docs" and
     * completes the upload task, which runs the content task.
     */
    String run(String key, User initiator, Map<String, Object> variables, String... fileNames) {
        // The engine takes the start user from the authenticated id, so it is set only around the
        // start and reset right after.
        Authentication.setAuthenticatedUserId(initiator.getId().toString());
        String processInstanceId = runtimeService.startProcessInstanceByKeyAndTenantId(key, variables, "tenant_" + initiator.getTenantId()).getId();
        Authentication.setAuthenticatedUserId(null);
        for (String fileName : fileNames) {
            byte[] data = ("content of " + fileName).getBytes(StandardCharsets.UTF_8);
            // Each file is stored as "content of " plus its name, for example "content of
            // report.txt", 21 bytes, with its exact length. Each one is linked to field "docs" of
            // the instance, which is where the content tasks read it.
            relatedContentService.createRelatedContent(initiator, fileName, null, null, null, processInstanceId, "docs", "text/plain",
                    new ByteArrayInputStream(data), (long) data.length);
        }
        // At this point the only active task is "upload". Completing it runs the content tasks in
        // this thread until the next wait state, either "after" or an authorization task.
        taskService.complete(taskService.createTaskQuery().processInstanceId(processInstanceId).singleResult().getId());
        return processInstanceId;
    }

    Task currentTask(String processInstanceId) {
        // singleResult throws if the instance has more than one active task, so every caller
        // expects exactly one.
        return taskService.createTaskQuery().processInstanceId(processInstanceId).singleResult();
    }

    static String publishFields(String publishAs, String folder) {
        // The metadata mapping copies the process variable caseId into the string file property
        // caseId, which the Box and Drive tests read back as metadata.
        return field("contentContainer", "docs") + field("createFolder", folder) + field("publishAsType", publishAs)
                + field("metaDataMapping", "[{\"fileProperty\":\"caseId\",\"propertyType\":\"string\",\"processVariable\":{\"id\":\"caseId\"}}]");
    }

    @Test
    void publishesTheUploadFieldToBoxAndToGoogleDriveWithMetadata() throws IOException {
        Long tenantId = newTenant();
        // Box metadata is written only with this tenant property set, and the metadata assertion
        // below depends on it.
        tenantConfigService.createProperty(tenantId, BoxService.BOX_META_DATA_SUPPORT, "true");
        User user = newUser(tenantId);
        // Confirming with a fresh code links the user's Box account through the token URL set in
        // the base class, so the publish needs no authorization task.
        boxService.confirmAuthorization(user.getId(), "code-" + newKey());
        googleDriveService.confirmAuthorization(user.getId().toString(), "code-" + newKey());
        String folder = newKey();

        String boxProcess = run(deployContentTask(tenantId, "BoxStepActivityBehavior", publishFields("process_initiator", "Cases/" + folder)),
                user, Map.of("caseId", "c-7"), "report.txt");
        BoxApiStandIn box = BoxApiStandIn.instance();
        // The nested folder "Cases/<folder>" is walked from the root: first "Cases", then the
        // unique folder, then the file.
        BoxApiStandIn.Item boxFile = box.findItem(box.findItem(box.findItem(BoxApiStandIn.ROOT_ID, "Cases").id, folder).id, "report.txt");
        assertThat(new String(boxFile.getContent(), StandardCharsets.UTF_8)).isEqualTo("content of report.txt");
        assertThat(boxFile.metadata).isEqualTo(Map.of("caseId", "c-7"));
        assertThat(currentTask(boxProcess).getTaskDefinitionKey()).isEqualTo("after");

        String driveProcess = run(deployContentTask(tenantId, "GoogleDriveStepActivityBehavior", publishFields("process_initiator", folder)),
                user, Map.of("caseId", "c-8"), "a.txt", "b.txt");
        GoogleDriveApiStandIn drive = GoogleDriveApiStandIn.instance();
        // The folder name is a fresh key, so the first match is this test's folder.
        String driveFolderId = drive.findFiles(folder).get(0).id;
        for (String name : List.of("a.txt", "b.txt")) {
            // File names such as a.txt are not unique, so each file is matched by having the
            // test's folder among its parents.
            GoogleDriveApiStandIn.DriveFile file = drive.findFiles(name).stream().filter(f -> f.parents.contains(driveFolderId)).findFirst().get();
            assertThat(new String(file.content, StandardCharsets.UTF_8)).isEqualTo("content of " + name);
            assertThat(file.properties).isEqualTo(Map.of("caseId", "c-8"));
        }
        assertThat(currentTask(driveProcess).getTaskDefinitionKey()).isEqualTo("after");
    }

    @Test
    void publishesAsTheUserChosenByEmailElementOrElseByExpression() throws IOException {
        Long tenantId = newTenant();
        User initiator = newUser(tenantId), linked = newUser(tenantId), approver = newUser(tenantId);
        // Only the linked user gets a Box account; the initiator and the approver stay unlinked.
        boxService.confirmAuthorization(linked.getId(), "code-" + newKey());
        String folder = newKey();

        // the e-mail element names the linked user: the file is published with that user's account
        String byEmail = run(deployContentTask(tenantId, "BoxStepActivityBehavior", publishFields("user", folder)
                + element("account-user-info-email", linked.getEmail())), initiator, Map.of("caseId", "c-1"), "memo.txt");
        assertThat(currentTask(byEmail).getTaskDefinitionKey()).isEqualTo("after");
        BoxApiStandIn box = BoxApiStandIn.instance();
        // A folder name without a slash creates the folder directly under the root.
        assertThat(box.findItem(box.findItem(BoxApiStandIn.ROOT_ID, folder).id, "memo.txt")).isNotNull();

        // no e-mail element: the accountUserId expression picks the approver, who has no Box account yet
        Map<String, Object> variables = new HashMap<>(Map.of("caseId", "c-2", "approverId", approver.getId()));
        // This field is an expression evaluated against the instance's variables, so it resolves
        // to the approver's id.
        String byExpression = run(deployContentTask(tenantId, "BoxStepActivityBehavior", publishFields("user", folder)
                + "<activiti:field name=\"accountUserId\"><activiti:expression>${approverId}</activiti:expression></activiti:field>"),
                initiator, variables, "memo2.txt");
        // The approver has no Box account, so the instance waits at a task assigned to the
        // approver's id as a string.
        assertThat(currentTask(byExpression).getAssignee()).isEqualTo(approver.getId().toString());
    }

    @Test
    void withoutALinkedAccountAnAuthorizationTaskWaitsAndPublishingGoesOnOnceItIsCompleted() throws IOException {
        Long tenantId = newTenant();
        User user = newUser(tenantId);
        String folder = newKey();
        // One deployment serves both instances below, and the second must reuse the form of the
        // first.
        String key = deployContentTask(tenantId, "BoxStepActivityBehavior", publishFields("process_initiator", folder));
        String processInstanceId = run(key, user, Map.of("caseId", "c-3"), "late.txt");

        // With no linked account the publish does not fail; the instance waits at a task "box"
        // assigned to the initiator.
        Task authorization = currentTask(processInstanceId);
        assertThat(authorization.getTaskDefinitionKey()).isEqualTo("box");
        assertThat(authorization.getName()).isEqualTo("Box Authorization");
        assertThat(authorization.getAssignee()).isEqualTo(user.getId().toString());
        // The form key of the authorization task is the numeric id of a saved form.
        Form form = formRepository.findById(Long.valueOf(authorization.getFormKey())).get();
        assertThat(form.getName()).isEqualTo("___ACTIVITI_BOX_AUTHORIZATION_FORM_box");
        assertThat(form.getTenantId()).isEqualTo(tenantId);
        assertThat(form.getDefinition()).contains("\"type\":\"box-authenticator\"", "\"value\":\"box\"");

        // a second process reuses the form
        String second = run(key, user, Map.of("caseId", "c-4"), "later.txt");
        // Equal form keys show that the form created for the first instance is found again, not
        // created twice.
        assertThat(currentTask(second).getFormKey()).isEqualTo(authorization.getFormKey());

        // completed while the account is still not linked: the retry fails and the task stays
        login(user);
        // Signalling without a linked account throws, and the instance stays at "box" rather than
        // moving on.
        assertThatThrownBy(() -> contentIntegrationService.signalBoxTasks()).isInstanceOf(InternalServerErrorException.class);
        assertThat(currentTask(processInstanceId).getTaskDefinitionKey()).isEqualTo("box");

        boxService.confirmAuthorization(user.getId(), "code-" + newKey());
        login(user);
        // One signal, once the account is linked, resumes both of the user's waiting instances and
        // publishes their files.
        contentIntegrationService.signalBoxTasks();

        assertThat(currentTask(processInstanceId).getTaskDefinitionKey()).isEqualTo("after");
        assertThat(currentTask(second).getTaskDefinitionKey()).isEqualTo("after");
        BoxApiStandIn box = BoxApiStandIn.instance();
        // Both files land in the same root-level folder, because both instances were deployed with
        // the same folder name.
        String folderId = box.findItem(BoxApiStandIn.ROOT_ID, folder).id;
        assertThat(box.findItem(folderId, "late.txt")).isNotNull();
        assertThat(box.findItem(folderId, "later.txt")).isNotNull();
    }

    @Test
    void withoutALinkedDriveAccountPublishingIntoAFolderOrNotWaitsForAuthorization() throws IOException {
        Long tenantId = newTenant();
        User user = newUser(tenantId);
        // A unique file name makes the single-file assertion at the end independent of other
        // tests.
        String folder = newKey(), name = newKey() + ".txt";
        String intoFolder = run(deployContentTask(tenantId, "GoogleDriveStepActivityBehavior", publishFields("process_initiator", folder)),
                user, Map.of("caseId", "c-5"), name);
        String intoRoot = run(deployContentTask(tenantId, "GoogleDriveStepActivityBehavior", publishFields("process_initiator", "")),
                user, Map.of("caseId", "c-6"), "root-" + name);
        // Whether or not a folder is given, publishing without a linked Drive account waits at a
        // task "google-drive".
        assertThat(List.of(currentTask(intoFolder), currentTask(intoRoot))).extracting(Task::getTaskDefinitionKey).containsOnly("google-drive");

        googleDriveService.confirmAuthorization(user.getId().toString(), "code-" + newKey());
        login(user);
        contentIntegrationService.signalGoogleDriveTasks();
        assertThat(List.of(currentTask(intoFolder), currentTask(intoRoot))).extracting(Task::getTaskDefinitionKey).containsOnly("after");
        GoogleDriveApiStandIn drive = GoogleDriveApiStandIn.instance();
        // The file has exactly one parent, the test's folder; the file of the other instance is
        // named "root-" plus the name, so it does not match here.
        assertThat(drive.findFiles(name)).singleElement().satisfies(file -> assertThat(file.parents).containsExactly(drive.findFiles(folder).get(0).id));
    }

    /**
     * Creates a versionable document type, as a real repository's documents are (publishing asks for a
     * major version; the in-memory server's cmis:document is not versionable); its name for the task.
     */
    static synchronized String versionableDocumentType(String login) {
        // Each call opens its own AtomPub session as the given login against the CMIS server;
        // synchronized makes concurrent callers create the type one at a time.
        Map<String, String> parameters = new HashMap<>();
        parameters.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());
        parameters.put(SessionParameter.ATOMPUB_URL, CmisServerLauncher.start() + CmisServerLauncher.CMIS_PATH);
        parameters.put(SessionParameter.USER, login);
        parameters.put(SessionParameter.PASSWORD, "pw");
        // The session is opened on the first repository the server lists.
        Session session = SessionFactoryImpl.newInstance().getRepositories(parameters).get(0).createSession();
        DocumentTypeDefinitionImpl type = new DocumentTypeDefinitionImpl();
        type.setId("D:test:document");
        type.setLocalName("document");
        type.setQueryName("test_document");
        type.setDisplayName("Document");
        type.setBaseTypeId(BaseTypeId.CMIS_DOCUMENT);
        type.setParentTypeId("cmis:document");
        type.setIsCreatable(true);
        type.setIsFileable(true);
        type.setIsQueryable(false);
        type.setIsIncludedInSupertypeQuery(true);
        type.setIsFulltextIndexed(false);
        type.setIsControllablePolicy(false);
        type.setIsControllableAcl(false);
        type.setIsVersionable(true);
        type.setContentStreamAllowed(ContentStreamAllowed.ALLOWED);
        session.createType(type);
        return "test:document";
    }

    @Test
    void publishesToTheRepositoryReadsAndWritesMetadataAndRunsAnActionPerDocument() {
        Long tenantId = newTenant();
        User user = newUser(tenantId);
        AlfrescoEndpoint endpoint = new AlfrescoEndpoint();
        endpoint.setName("repo");
        endpoint.setTenantId(tenantId);
        // The endpoint points at the same CMIS server that versionableDocumentType registers the
        // type on.
        endpoint.setRepositoryUrl(CmisServerLauncher.start());
        endpoint.setAuthenticationType("basic");
        endpoint = alfrescoEndpointRepository.save(endpoint);
        // The account name is built from the saved endpoint's id and its name "repo", for an
        // endpoint id of 5 ending in "-5-repo". The publish and action tasks select the endpoint
        // and the credentials by this name.
        String account = "alfresco-" + endpoint.getId() + "-repo", login = newKey();
        // The login is registered with the repository REST server before deployContentTask is
        // called below, which evaluates versionableDocumentType(login) and so uses this login.
        RepositoryRestStandIn.addUser(login, "pw");
        userAccountService.createUserAccountWithCredentials(user, account, new UserCredentials(login, "pw"));
        String folder = newKey();

        // The template takes the file property, the kind of source (processVariable or formField)
        // and the name of that source.
        String mapping = "<modeler:metaDataMapping" + M + " modeler:fileProperty=\"%s\" modeler:%s=\"%s\" modeler:propertyType=\"string\"/>";
        // Four tasks run in order. The publish task stores the files under "<folder>/in", with the
        // form field summary as cmis:description. The get-metadata task reads cmis:description
        // into readBack and cmis:name into docName. The put-metadata task writes newSummary into
        // cmis:description. The action task posts one action per document, built from the request
        // mappings.
        String key = deployContentTask(tenantId,
                "AlfrescoPublishActivityBehavior", field("account", account) + field("contentContainer", "docs") + field("createFolder", folder + "/in")
                        + field("documentType", versionableDocumentType(login)) + field("documentAspects", "[]") + field("publishAsType", "process_initiator")
                        + field("metaDataMapping", "[{\"fileProperty\":\"cmis:description\",\"propertyType\":\"string\",\"formField\":{\"id\":\"summary\"}}]"),
                "AlfrescoGetMetadataActivityBehavior", field("inputSourceField", "docs") + field("publishAsType", "process_initiator")
                        + String.format(mapping, "cmis:description", "processVariable", "readBack") + String.format(mapping, "cmis:name", "formField", "docName"),
                "AlfrescoPutMetadataActivityBehavior", field("inputSourceField", "docs") + field("publishAsType", "process_initiator")
                        + String.format(mapping, "cmis:description", "processVariable", "newSummary"),
                "AlfrescoActionActivityBehavior", field("repository", account) + field("publishAsType", "process_initiator")
                        + "<modeler:executionvariables" + M + " modeler:variableName=\"docs\" modeler:variableType=\"upload\"/>"
                        + "<modeler:request-mapping" + M + " modeler:jsonPropertyName=\"actionedUponNode\" modeler:jsonPropertyType=\"string\" modeler:jsonPropertyValueFormField=\"docs\"/>"
                        + "<modeler:request-mapping" + M + " modeler:jsonPropertyName=\"actionDefinitionName\" modeler:jsonPropertyType=\"string\" modeler:jsonPropertyValue=\"archive-${case}\"/>"
                        + "<modeler:request-mapping" + M + " modeler:jsonPropertyName=\"parameter-values\" modeler:jsonPropertyType=\"object\" modeler:jsonPropertyValue=\"{&quot;note&quot;:&quot;${note}&quot;}\"/>");
        // The note holds quotes and braces. The parameter-values template decodes from XML
        // entities to JSON with ${note} inside a string, so the final check shows the value is
        // inserted without corrupting the JSON.
        String processInstanceId = run(key, user, Map.of("summary", "Yearly report", "newSummary", "Approved", "case", "c-9", "note", "say \"yes\" {now}"),
                "report.txt", "annex.txt");

        assertThat(currentTask(processInstanceId).getTaskDefinitionKey()).isEqualTo("after");
        // readBack holds "Yearly report", so it was read after publishing and before the put
        // changed the description.
        assertThat(runtimeService.getVariables(processInstanceId)).containsEntry("readBack", "Yearly report").containsEntry("docName", "report.txt");
        // This asks for the first page of at most 10 items; the two attached files fit on it.
        List<RelatedContent> published = relatedContentService.getFieldContentForProcessInstance(processInstanceId, "docs", 10, 0).getContent();
        // After publishing, every item of the field names the repository account as its source.
        assertThat(published).extracting(RelatedContent::getSource).containsOnly(account);
        AlfrescoContext context = alfrescoContextOnPremBuilder.createOnPremiseContext(account, user.getId());
        for (RelatedContent content : published) {
            Map<String, Object> metadata = alfrescoContentService.getContentMetadata(user.getId().toString(), context, content.getSourceId());
            // Reading each document back through the content service shows the put-metadata task
            // replaced the description with "Approved" and left the name alone.
            assertThat(metadata).containsEntry("cmis:name", content.getName()).containsEntry("cmis:description", "Approved");
        }
        List<String> nodes = published.stream().map(RelatedContent::getSourceId).collect(Collectors.toList());
        // The repository REST server keeps every action it received, from all tests, so only
        // actions whose node ends with one of this instance's document ids are kept.
        List<JsonNode> actions = RepositoryRestStandIn.getReceived("service/api/actionQueue").stream()
                .filter(action -> nodes.stream().anyMatch(node -> action.path("actionedUponNode").asText().endsWith(node))).collect(Collectors.toList());
        // Exactly two actions, one per document, must carry the expanded name "archive-c-9" and
        // the unchanged note.
        assertThat(actions).hasSize(2).allSatisfy(action -> assertThat(action.path("actionDefinitionName").asText()).isEqualTo("archive-c-9"))
                .allSatisfy(action -> assertThat(action.path("parameter-values").path("note").asText()).isEqualTo("say \"yes\" {now}"));
    }
}
