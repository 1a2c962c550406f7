/*
 * Integration tests for the document and email template services, run against the Spring context
 * from AbstractIntegrationTest with a freshly created tenant administrator logged in. The document
 * test uploads tenant and model templates and checks several behaviours: refused duplicate names,
 * versioning, filtered and sorted listing, the download body and headers, the effect of a failed
 * upload, and deletion. The email test overrides, processes and resets a system template. It then
 * runs a custom template through create, rename, search, process and delete. The services read the
 * current user from the thread-bound security context, so clearUser empties it after every test.
 */
package com.welvaren.service.runtime;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.domain.editor.Model;
import com.welvaren.model.runtime.DocumentTemplateRepresentation;
import com.welvaren.model.runtime.EmailTemplateRepresentation;
import com.welvaren.repository.editor.ModelRepository;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.exception.BadRequestException;
import com.welvaren.service.exception.ConflictingRequestException;
import com.welvaren.service.exception.NotFoundException;
import com.welvaren.service.runtime.EmailTemplateService.ProcessedEmailTemplate;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.core.context.SecurityContextHolder;

class DocumentAndEmailTemplatesTest extends AbstractIntegrationTest {

    @Autowired
    private DocumentTemplateService documentTemplateService;

    @Autowired
    private EmailTemplateService emailTemplateService;

    @Autowired
    private ModelRepository modelRepository;

    @AfterEach
    void clearUser() {
        // login() stores the authentication on the current thread, so clearing it stops a later
        // test from running as this test's user.
        SecurityContextHolder.clearContext();
    }

    /**
     * Logs in an administrator of a new tenant and returns the tenant id.
     */
    private Long loginTenantAdmin() {
        // The tenant is created first so that the administrator belongs to it. The returned id is
        // what the tenant-scoped service calls below expect.
        Long tenantId = newTenant();
        login(newUser(tenantId), SecurityUtils.CAPABILITY_TENANT_ADMIN);
        return tenantId;
    }

    private static MockMultipartFile file(String name, String content) {
        // The part name is "file" and there is no content type. The content is encoded as UTF-8 so
        // that getContentAsString on the download response reads back the same text.
        return new MockMultipartFile("file", name, null, content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void documentTemplatesOfATenantAndOfAModel() throws Exception {
        Long tenantId = loginTenantAdmin();
        // A null model id with a tenant id makes this a tenant-level template; contract.docx
        // further down shows the opposite combination.
        DocumentTemplateRepresentation letter = documentTemplateService.uploadNewDocumentTemplate(tenantId, null, file("letter.docx", "v1"));
        documentTemplateService.uploadNewDocumentTemplate(tenantId, null, file("invoice.docx", "i1"));
        // A second first-upload under a name the tenant already has must be refused. New content
        // for an existing template goes through uploadNewDocumentTemplateVersion, as on the next
        // line.
        assertThatThrownBy(() -> documentTemplateService.uploadNewDocumentTemplate(tenantId, null, file("letter.docx", "again")))
                .isInstanceOf(ConflictingRequestException.class);
        documentTemplateService.uploadNewDocumentTemplateVersion(letter.getId(), null, file("letter.docx", "v2"));

        // The upper-case filter "LETT" must match "letter.docx" but not "invoice.docx", so the
        // name filter has to ignore case.
        assertThat(documentTemplateService.getAllDocumentTemplates(null, "LETT", null, null, null).getData())
                .extracting(DocumentTemplateRepresentation::getName).containsExactly("letter.docx");
        // With descending name order, "letter.docx" comes before "invoice.docx". The model
        // template does not exist yet, so only these two are listed.
        assertThat(documentTemplateService.getAllDocumentTemplates(tenantId, null, null, null, "sort_by_name_desc").getData())
                .extracting(DocumentTemplateRepresentation::getName).containsExactly("letter.docx", "invoice.docx");
        MockHttpServletResponse response = new MockHttpServletResponse();
        documentTemplateService.getDocumentTemplateFile(response, letter.getId());
        // The body is "v2" and not "v1", so the download serves the latest version.
        assertThat(response.getContentAsString()).isEqualTo("v2");
        // The file name is sent in the RFC 5987 extended form, filename*=UTF-8'' followed by the
        // name, inside an attachment disposition.
        assertThat(response.getHeader("Content-Disposition")).isEqualTo("attachment; filename*=UTF-8''letter.docx");
        // an upload that fails while reading keeps the previous version
        MockMultipartFile unreadable = new MockMultipartFile("file", "letter.docx", null, new byte[0]) {
            // The stream throws on its first read, so the service meets an IOException while
            // copying the upload and must report it as BadRequestException.
            @Override
            public InputStream getInputStream() {
                return new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("connection reset");
                    }
                };
            }
        };
        assertThatThrownBy(() -> documentTemplateService.uploadNewDocumentTemplateVersion(letter.getId(), null, unreadable))
                .isInstanceOf(BadRequestException.class);
        // A new mock response is needed because MockHttpServletResponse keeps appending written
        // content, and reusing the old one would read back "v2v2".
        response = new MockHttpServletResponse();
        documentTemplateService.getDocumentTemplateFile(response, letter.getId());
        assertThat(response.getContentAsString()).isEqualTo("v2");

        Model model = new Model();
        model.setName("claims");
        model.setTenantId(tenantId);
        // The model is saved directly through the repository, in the admin's tenant, only to
        // obtain an id that a template can be attached to.
        Long modelId = modelRepository.save(model).getId();
        DocumentTemplateRepresentation contract = documentTemplateService.uploadNewDocumentTemplate(null, modelId, file("contract.docx", "c1"));
        // The stored template carries the model id and no tenant id, mirroring the null tenant
        // passed at upload.
        assertThat(documentTemplateService.getDocumentTemplate(contract.getId()))
                .extracting(DocumentTemplateRepresentation::getModelId, DocumentTemplateRepresentation::getTenantId).containsExactly(modelId, null);

        documentTemplateService.deleteDocumentTemplate(letter.getId());
        documentTemplateService.deleteDocumentTemplate(contract.getId());
        assertThatThrownBy(() -> documentTemplateService.getDocumentTemplate(letter.getId())).isInstanceOf(NotFoundException.class);
        // Both templates are deleted, so only invoice.docx is left to count under this tenant with
        // no model.
        assertThat(documentTemplateService.countDocumentTemplates(tenantId, null)).isEqualTo(1L);
    }

    @Test
    void systemAndCustomEmailTemplatesOfATenant() throws Exception {
        Long tenantId = loginTenantAdmin();
        Map<String, Object> model = new HashMap<>();
        model.put("taskName", "Approve");
        model.put("taskDirectUrl", "http://localhost/task");
        model.put("homeUrl", "http://localhost/");
        EmailTemplateRepresentation own = new EmailTemplateRepresentation();
        own.setSubject("To do: ${taskName}");
        own.setTemplate("<p>Please ${taskName}</p>");
        // The override is stored under the system template id task-created-template.ftl.
        // Processing for the tenant below must then use its text, turning ${taskName} into
        // "Approve" in both subject and body.
        emailTemplateService.saveSystemEmailTemplate(own, "task-created-template.ftl");
        ProcessedEmailTemplate processed = emailTemplateService.processSystemTemplate(tenantId, "task-created-template.ftl", model);
        assertThat(processed.getSubject() + " " + processed.getBody()).isEqualTo("To do: Approve <p>Please Approve</p>");
        // The listing reports sixteen system templates. The overridden one shows its raw,
        // unprocessed subject, so the listing returns the stored text rather than processed
        // output.
        assertThat(emailTemplateService.getSystemEmailTemplates(null).getData()).hasSize(16)
                .filteredOn(t -> "task-created-template.ftl".equals(t.getSystemTemplateId())).extracting(EmailTemplateRepresentation::getSubject)
                .containsExactly("To do: ${taskName}");
        // After the override is removed, processing falls back to the default subject checked
        // next.
        emailTemplateService.resetSystemEmailTemplate(null, "task-created-template.ftl");
        assertThat(emailTemplateService.processSystemTemplate(tenantId, "task-created-template.ftl", model).getSubject())
                .isEqualTo("A task was created for you!");

        EmailTemplateRepresentation reminder = new EmailTemplateRepresentation();
        reminder.setName("Reminder");
        reminder.setSubject("Reminder: ${taskName}");
        reminder.setTemplate("Do not forget ${taskName}");
        Long reminderId = emailTemplateService.createCustomEmailTemplate(reminder).getId();
        // The same representation sent a second time is refused as a conflict, because the name
        // "Reminder" is already taken.
        assertThatThrownBy(() -> emailTemplateService.createCustomEmailTemplate(reminder)).isInstanceOf(ConflictingRequestException.class);
        reminder.setName("Second reminder");
        // Renaming through the save-by-id call changes the stored name. The lower-case search
        // "second" must still find "Second reminder".
        emailTemplateService.saveCustomEmailTemplate(reminder, reminderId);
        assertThat(emailTemplateService.getCustomEmailTemplates(tenantId, "second", null, null, null).getData())
                .extracting(EmailTemplateRepresentation::getName).containsExactly("Second reminder");
        assertThat(emailTemplateService.processCustomEmailTemplate(reminderId, model).getBody()).isEqualTo("Do not forget Approve");

        emailTemplateService.deleteCustomEmailTemplate(reminderId);
        // Once the only custom template this test created is deleted, a listing with every filter
        // null reports a total of zero.
        assertThat(emailTemplateService.getCustomEmailTemplates(null, null, null, null, null).getTotal()).isZero();
    }
}
