/*
 * Integration tests for the Box and Google Drive services, run against the in-process
 * BoxApiStandIn and GoogleDriveApiStandIn APIs, whose recorded state the assertions inspect. They
 * also cover the stream provider, which either copies linked external content into local storage
 * after a quota check or streams it as a link. The last test covers the account listing and task
 * signalling of the integration services. Users, tenants and folder and file names are created
 * fresh through newKey, so tests do not find each other's data. Authorization is confirmed for a
 * user before any file call, and the security context is cleared after each test because one test
 * logs a user in.
 */
package com.welvaren.service.runtime.integration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.boxconnector.domain.BoxContent;
import com.welvaren.boxconnector.domain.BoxDocument;
import com.welvaren.boxconnector.domain.BoxFileList;
import com.welvaren.content.storage.api.ContentStorage;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.idm.UserAccount;
import com.welvaren.domain.integration.AlfrescoEndpoint;
import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.repository.idm.AlfrescoEndpointRepository;
import com.welvaren.service.api.AlfrescoEndpointService;
import com.welvaren.service.api.TenantConfigService;
import com.welvaren.service.api.UserAccountService;
import com.welvaren.service.common.UsageQuotaExceededException;
import com.welvaren.service.common.UsageQuotaService;
import com.welvaren.service.runtime.RelatedContentStreamProvider;
import com.welvaren.service.runtime.integration.box.BoxService;
import com.welvaren.service.runtime.integration.dto.AccountRepresentation;
import com.welvaren.service.runtime.integration.googledrive.GoogleDriveContent;
import com.welvaren.service.runtime.integration.googledrive.GoogleDriveDocument;
import com.welvaren.service.runtime.integration.googledrive.GoogleDriveService;
import com.welvaren.stubs.BoxApiStandIn;
import com.welvaren.stubs.GoogleDriveApiStandIn;
import com.google.api.services.drive.model.File;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

class BoxAndGoogleDriveTest extends AbstractIntegrationTest {

    @Autowired
    private BoxService boxService;

    @Autowired
    private GoogleDriveService googleDriveService;

    @Autowired
    private RelatedContentStreamProvider relatedContentStreamProvider;

    @Autowired
    private AlfrescoIntegrationAccountService integrationAccountService;

    @Autowired
    private ContentIntegrationService contentIntegrationService;

    @Autowired
    private UserAccountService userAccountService;

    @Autowired
    private TenantConfigService tenantConfigService;

    @Autowired
    private AlfrescoEndpointService alfrescoEndpointService;

    @Autowired
    private AlfrescoEndpointRepository alfrescoEndpointRepository;

    @Autowired
    private UsageQuotaService usageQuotaService;

    @Autowired
    private ContentStorage contentStorage;

    @AfterEach
    void logout() {
        // Clearing the context after each test keeps a user logged in by one test from being the
        // caller in the next.
        SecurityContextHolder.clearContext();
    }

    /**
     * Reads the whole stream as UTF-8 and closes it through try-with-resources on the existing
     * variable, so every content stream checked here is closed once it has been read.
     */
    private static String read(InputStream in) throws IOException {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static InputStream bytes(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static BoxDocument boxDocument(String title, String text, Map<String, String> metaData) {
        // The length is text.length(), a count of chars. It equals the byte count only for
        // single-byte text such as the ASCII bodies used here.
        BoxDocument document = new BoxDocument(bytes(text), text.length());
        document.setTitle(title);
        document.setMetaData(metaData);
        return document;
    }

    private static GoogleDriveDocument driveDocument(String title, String text) {
        GoogleDriveDocument document = new GoogleDriveDocument();
        document.setTitle(title);
        document.setMimeType("text/plain");
        // caseId is derived from the body: "first" gives c-first and "second" gives c-second,
        // which lets the metadata checks tell the uploads apart.
        document.setExtraProperties(Map.of("caseId", "c-" + text));
        document.setInputStream(bytes(text));
        document.setLength((long) text.length());
        return document;
    }

    /**
     * Builds an unsaved RelatedContent that points at an external file. The third test shows that
     * link true streams from the service without storing, and link false copies the file into
     * local storage.
     */
    private static RelatedContent linked(User creator, String source, String sourceId, boolean link) {
        RelatedContent content = new RelatedContent();
        content.setCreatedBy(creator);
        content.setSource(source);
        content.setSourceId(sourceId);
        content.setLink(link);
        return content;
    }

    @Test
    void boxAuthorizesListsUploadsWithNewVersionsAndReadsContentAndMetadata() throws IOException {
        BoxApiStandIn box = BoxApiStandIn.instance();
        Long tenantId = newTenant();
        // Turns on the tenant's Box metadata support property before any upload for a user of this
        // tenant.
        tenantConfigService.createProperty(tenantId, BoxService.BOX_META_DATA_SUPPORT, "true");
        User user = newUser(tenantId);

        // The authorization URL must use the API's OAuth authorize path and carry the configured
        // client id and the code response type.
        assertThat(boxService.getAuthenticationUrl()).startsWith(box.getUrl() + "api/oauth2/authorize?")
                .contains("client_id=welvaren-box-client", "response_type=code");
        // Exchanging a fresh code saves a Box account for the user, and the API must have issued
        // that account's access token.
        boxService.confirmAuthorization(user.getId(), "code-" + newKey());
        assertThat(box.getAccessTokens()).contains(userAccountService.findByServiceIdAndOwnerId("box", user.getId()).getAccessToken());

        // the second upload of the same name becomes a new version with its metadata
        String folderName = newKey(), title = newKey() + ".txt";
        // Both uploads target Cases/<folderName> with the same title. The second upload must add a
        // version rather than a file, so the file ends up with 2 versions.
        boxService.updateOrCreateDocuments(user.getId(), null, List.of(boxDocument(title, "first", Map.of("caseId", "c-1"))), null, "Cases/" + folderName);
        boxService.updateOrCreateDocuments(user.getId(), null,
                List.of(boxDocument(title, "second", Map.of("caseId", "c-2", "description", "Case report"))), null, "Cases/" + folderName);
        BoxApiStandIn.Item folder = box.findItem(box.findItem(BoxApiStandIn.ROOT_ID, "Cases").id, folderName);
        BoxApiStandIn.Item file = box.findItem(folder.id, title);
        assertThat(file.versions).hasSize(2);
        // From the second upload's map, caseId ends up in the file's metadata while description
        // becomes the file's description, so the metadata map holds only caseId.
        assertThat(file.metadata).isEqualTo(Map.of("caseId", "c-2"));
        assertThat(file.description).isEqualTo("Case report");

        // The file is listed once by folder id and once by a title search, and each listing must
        // give exactly this one file.
        assertThat(boxService.getFiles(user.getId(), null, folder.id).getData()).extracting(BoxFileList.Entry::getId).containsExactly(file.id);
        assertThat(boxService.getFiles(user.getId(), title, null).getData()).extracting(BoxFileList.Entry::getId).containsExactly(file.id);

        // Content comes from the latest version, "second", together with a shared link built from
        // the API base URL and the file id.
        BoxContent content = boxService.getFileContent(user.getId(), file.id, linked(user, "box", file.id, true));
        assertThat(read(content.getContentStream())).isEqualTo("second");
        assertThat(content.getExternalLink()).isEqualTo(box.getUrl() + "s/" + file.id);
        // The metadata map combines the file's own metadata with file facts: fileName,
        // versionNumber "2" as a string after two uploads, and fileSize 6L as a long, the byte
        // length of "second".
        assertThat(boxService.getContentMetadata(user.getId(), linked(user, "box", file.id, true)))
                .containsEntry("caseId", "c-2").containsEntry("fileName", title).containsEntry("versionNumber", "2").containsEntry("fileSize", 6L);
    }

    @Test
    void googleDriveAuthorizesListsUploadsAndReadsContentAndMetadata() throws IOException {
        GoogleDriveApiStandIn drive = GoogleDriveApiStandIn.instance();
        String userId = newUser(null).getId().toString();

        // The URL must carry the Drive client id and ask for offline access, and the user counts
        // as unauthorized until a code is confirmed.
        assertThat(googleDriveService.getAutenticationUrl()).contains("client_id=welvaren-drive-client", "access_type=offline");
        assertThat(googleDriveService.isAuthorized(userId)).isFalse();
        googleDriveService.confirmAuthorization(userId, "code-" + newKey());
        assertThat(googleDriveService.isAuthorized(userId)).isTrue();

        // each upload adds a file; the destination folder made for the first is found for the second
        String folderName = newKey(), title = newKey() + ".txt";
        // Unlike Box, a second upload with the same title adds another file. The folder made for
        // the first upload is reused, giving one folder and two files that both have it as their
        // parent.
        googleDriveService.updateOrCreateDocuments(userId, List.of(driveDocument(title, "first")), null, "Cases/" + folderName);
        googleDriveService.updateOrCreateDocuments(userId, List.of(driveDocument(title, "second")), null, "Cases/" + folderName);
        List<GoogleDriveApiStandIn.DriveFile> folders = drive.findFiles(folderName), stored = drive.findFiles(title);
        assertThat(folders).hasSize(1);
        assertThat(stored).hasSize(2).allSatisfy(file -> assertThat(file.parents).containsExactly(folders.get(0).id));
        // findFiles is taken to return files in upload order, so index 1 is the second upload
        // carrying c-second.
        assertThat(stored.get(1).properties).isEqualTo(Map.of("caseId", "c-second"));

        // A title search returns both files in upload order, and listing the folder by id returns
        // the same two.
        assertThat(googleDriveService.getFiles(userId, title, null, false).getFiles()).extracting(File::getId)
                .containsExactly(stored.get(0).id, stored.get(1).id);
        assertThat(googleDriveService.getFiles(userId, null, folders.get(0).id, true).getFiles()).hasSize(2);

        // The second file reads back as "second" with length 6 and a view link built from the API
        // base URL and the file id.
        GoogleDriveContent content = googleDriveService.getFileContent(userId, stored.get(1).id);
        assertThat(read(content.getInputStream())).isEqualTo("second");
        assertThat(content.getLength()).isEqualTo(6L);
        assertThat(content.getExternalLink()).isEqualTo(drive.getUrl() + "file/d/" + stored.get(1).id + "/view");
        assertThat(googleDriveService.getContentMetadata(userId, stored.get(0).id)).isEqualTo(Map.of("caseId", "c-first"));
        assertThat(googleDriveService.getContentMetadata(userId, stored.get(1).id)).isEqualTo(Map.of("caseId", "c-second"));

        // the destination folder is also found past the first page of 250 entries, and with spaces around a slash
        String big = drive.addFile(null, newKey(), GoogleDriveApiStandIn.FOLDER_MIME_TYPE, null), sub = newKey();
        // The 250 plain files are added before the subfolder, so the subfolder comes after all of
        // them. The upload into big then has to reach it, or it would create a second folder named
        // sub.
        for (int i = 0; i < 250; i++) {
            drive.addFile(big, i + ".txt", "text/plain", new byte[0]);
        }
        String subId = drive.addFile(big, sub, GoogleDriveApiStandIn.FOLDER_MIME_TYPE, null);
        googleDriveService.updateOrCreateDocuments(userId, List.of(driveDocument(newKey() + ".txt", "paged")), big, sub);
        googleDriveService.updateOrCreateDocuments(userId, List.of(driveDocument(newKey() + ".txt", "spaced")), null, "Cases / " + folderName);
        // Only subId may carry the name sub, and the spaced path "Cases / folderName" must resolve
        // to the existing folder, leaving one folder with that name.
        assertThat(drive.findFiles(sub)).extracting(f -> f.id).containsExactly(subId);
        assertThat(drive.findFiles(folderName)).hasSize(1);
    }

    @Test
    void linkedBoxAndDriveContentIsCopiedIntoStorageAfterTheQuotaCheckOrStreamedAsLink() throws IOException {
        User user = newUser(null);
        boxService.confirmAuthorization(user.getId(), "code-" + newKey());
        googleDriveService.confirmAuthorization(user.getId().toString(), "code-" + newKey());
        String boxFileId = BoxApiStandIn.instance().addFile(BoxApiStandIn.ROOT_ID, newKey() + ".txt", "box content".getBytes(StandardCharsets.UTF_8));
        String driveFileId = GoogleDriveApiStandIn.instance().addFile(null, newKey() + ".txt", "text/plain", "drive content".getBytes(StandardCharsets.UTF_8));

        RelatedContent fromBox = linked(user, "box", boxFileId, false);
        // The quota service bean may be a proxy, so the field is set on its target. A 5-byte limit
        // is below the 11 bytes of "box content", so the copy must fail with
        // UsageQuotaExceededException before a content store id is assigned.
        Object quota = AopTestUtils.getTargetObject(usageQuotaService);
        ReflectionTestUtils.setField(quota, "maxTotalContentSize", 5L);
        try {
            assertThatThrownBy(() -> relatedContentStreamProvider.processExternalContentStream(fromBox)).isInstanceOf(UsageQuotaExceededException.class);
            assertThat(fromBox.getContentStoreId()).isNull();
        } finally {
            // Setting the limit back to -1 in finally undoes the lowered limit for the rest of
            // this test and for later tests, even if an assertion fails.
            ReflectionTestUtils.setField(quota, "maxTotalContentSize", -1L);
        }

        RelatedContent fromDrive = linked(user, "google-drive", driveFileId, false);
        // The same fromBox row is processed again under the restored limit. Both streams read
        // back, each row gains a content store id whose object holds the same text, and 11 and 13
        // are the byte lengths of "box content" and "drive content".
        assertThat(read(relatedContentStreamProvider.processExternalContentStream(fromBox))).isEqualTo("box content");
        assertThat(read(relatedContentStreamProvider.processExternalContentStream(fromDrive))).isEqualTo("drive content");
        assertThat(read(contentStorage.getContentObject(fromBox.getContentStoreId()).getContent())).isEqualTo("box content");
        assertThat(read(contentStorage.getContentObject(fromDrive.getContentStoreId()).getContent())).isEqualTo("drive content");
        assertThat(fromBox.getContentSize()).isEqualTo(11L);
        assertThat(fromDrive.getContentSize()).isEqualTo(13L);
        assertThat(fromDrive.isContentAvailable()).isTrue();

        // A row with link true is streamed without storage: it gets no content store id, and its
        // link URL is the Drive view link. getContentStream on a Box link row also streams the
        // file.
        RelatedContent driveLink = linked(user, "google-drive", driveFileId, true);
        assertThat(read(relatedContentStreamProvider.processExternalContentStream(driveLink))).isEqualTo("drive content");
        assertThat(driveLink.getContentStoreId()).isNull();
        assertThat(driveLink.getLinkUrl()).isEqualTo(GoogleDriveApiStandIn.instance().getUrl() + "file/d/" + driveFileId + "/view");
        assertThat(read(relatedContentStreamProvider.getContentStream(linked(user, "box", boxFileId, true)))).isEqualTo("box content");
    }

    /**
     * A null secret gives basic authentication; any other secret gives share_connector with that
     * secret. The test expects only the share_connector endpoint to be listed without a user
     * account.
     */
    private AlfrescoEndpoint endpoint(Long tenantId, String name, String secret) {
        AlfrescoEndpoint endpoint = new AlfrescoEndpoint();
        endpoint.setName(name);
        endpoint.setTenantId(tenantId);
        endpoint.setRepositoryUrl("http://localhost:1/alfresco");
        endpoint.setAuthenticationType(secret == null ? "basic" : "share_connector");
        endpoint.setSecret(secret);
        return alfrescoEndpointRepository.save(endpoint);
    }

    @Test
    void accountsListTheLinkedServicesAndSignalsCompleteOnlyTheCurrentUsersTasks() {
        Long tenantId = newTenant();
        User user = newUser(tenantId), other = newUser(tenantId);
        // Main gets the user's account, Shared has a secret but no account, and Other has neither,
        // so Other must not be listed.
        AlfrescoEndpoint endpoint = endpoint(tenantId, "Main", null), shared = endpoint(tenantId, "Shared", "secret");
        endpoint(tenantId, "Other", null);
        UserAccount repositoryAccount = new UserAccount();
        repositoryAccount.setOwner(user);
        // The service id comes from the endpoint service for the id and name, so it matches the
        // key under which getAccounts lists Main.
        repositoryAccount.setServiceId(alfrescoEndpointService.getServiceIdForRepository(endpoint.getId(), endpoint.getName()));
        userAccountService.saveUserAccount(repositoryAccount);
        boxService.confirmAuthorization(user.getId(), "code-" + newKey());
        // getAccounts takes no user argument, so the user is logged in first and the listing
        // reflects this user's accounts.
        login(user);

        // Collectors.toMap throws on a duplicate key, so each service id must appear only once in
        // the listing.
        Map<String, AccountRepresentation> accounts = integrationAccountService.getAccounts().getData().stream()
                .collect(Collectors.toMap(AccountRepresentation::getServiceId, Function.identity()));
        // of the endpoints without the user's account, only the one with a shared secret is listed
        String sharedId = alfrescoEndpointService.getServiceIdForRepository(shared.getId(), "Shared");
        assertThat(accounts).containsOnlyKeys("box", "google-drive", repositoryAccount.getServiceId(), sharedId);
        // Shared counts as authorized through its secret without an account, and box is authorized
        // by the code exchange above. google-drive, never confirmed for this user, is listed as
        // unauthorized together with its authorization URL.
        assertThat(accounts.get(sharedId).isAuthorized()).isTrue();
        assertThat(accounts.get("box").isAuthorized()).isTrue();
        assertThat(accounts.get("box").getAuthorizationUrl()).isEqualTo(boxService.getAuthenticationUrl());
        assertThat(accounts.get("google-drive").isAuthorized()).isFalse();
        assertThat(accounts.get("google-drive").getAuthorizationUrl()).isEqualTo(googleDriveService.getAutenticationUrl());
        assertThat(accounts.get(repositoryAccount.getServiceId()).getName()).isEqualTo("Main");
        assertThat(accounts.get(repositoryAccount.getServiceId()).isAuthorized()).isTrue();

        // The task ids box and google-drive match the service ids, and both tasks take their
        // assignee from the instance variable.
        String key = deployProcess(newKey(), "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"box\"/>"
                + "<userTask id=\"box\" activiti:assignee=\"${assignee}\"/><sequenceFlow id=\"f2\" sourceRef=\"box\" targetRef=\"google-drive\"/>"
                + "<userTask id=\"google-drive\" activiti:assignee=\"${assignee}\"/><sequenceFlow id=\"f3\" sourceRef=\"google-drive\" targetRef=\"end\"/>"
                + "<endEvent id=\"end\"/>");
        String mine = runtimeService.startProcessInstanceByKey(key, Map.of("assignee", user.getId().toString())).getId();
        String theirs = runtimeService.startProcessInstanceByKey(key, Map.of("assignee", other.getId().toString())).getId();
        // signalBoxTasks moves mine on to its google-drive task, and signalGoogleDriveTasks then
        // completes that task, which ends mine. theirs belongs to the other user, who is not
        // logged in, and stays at box.
        contentIntegrationService.signalBoxTasks();
        assertThat(taskService.createTaskQuery().processInstanceId(mine).singleResult().getTaskDefinitionKey()).isEqualTo("google-drive");
        contentIntegrationService.signalGoogleDriveTasks();
        assertThat(runtimeService.createProcessInstanceQuery().processInstanceId(mine).count()).isZero();
        assertThat(taskService.createTaskQuery().processInstanceId(theirs).singleResult().getTaskDefinitionKey()).isEqualTo("box");
    }
}
