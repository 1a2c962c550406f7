/*
 * Builds Word files in memory with POI and stores them through ContentStorage and
 * RelatedContentService. It runs processes whose service tasks or task listeners call the
 * generation, merge and audit-log beans, or calls the audit and rendition services directly. Each
 * result is read back from storage and its text extracted with POI for Word or PDFBox otherwise,
 * and assertions check that text. The generation test swaps hooks into the shared
 * GenerateDocumentBean by reflection and sets them back to null afterwards. The rendition test
 * polls because renditions are made asynchronously.
 */
package com.welvaren.runtime.activiti.bean;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.api.docgen.TemplateVariableProcessor;
import com.welvaren.api.docgen.TemplateVariableProducer;
import com.welvaren.content.storage.api.ContentStorage;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.runtime.Comment;
import com.welvaren.domain.runtime.ContentRendition;
import com.welvaren.domain.runtime.ContentRenditionStatus;
import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.domain.runtime.RuntimeDocumentTemplate;
import com.welvaren.repository.runtime.CommentRepository;
import com.welvaren.repository.runtime.RuntimeDocumentTemplateRepository;
import com.welvaren.runtime.activiti.bean.docgen.GenerateDocumentBean;
import com.welvaren.service.common.AuditLogPdfService;
import com.welvaren.service.runtime.ContentRenditionService;
import com.welvaren.service.runtime.RelatedContentService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.activiti.engine.HistoryService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Documents made in processes: generated from a Word template, merged from uploads, audit-log PDFs,
 * and the renditions of stored content.
 */
class DocumentGenerationTest extends AbstractIntegrationTest {

    /**
     * MIME type of Word documents. text() uses it to pick the POI extractor; any other type is
     * read as PDF.
     */
    private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    @Autowired
    private HistoryService historyService;

    @Autowired
    private ContentStorage contentStorage;

    @Autowired
    private RuntimeDocumentTemplateRepository runtimeDocumentTemplateRepository;

    @Autowired
    private RelatedContentService relatedContentService;

    @Autowired
    private ContentRenditionService contentRenditionService;

    @Autowired
    private GenerateDocumentBean generateDocumentBean;

    @Autowired
    private AuditLogPdfService auditLogPdfService;

    @Autowired
    private CommentRepository commentRepository;

    /**
     * Writes one paragraph with a single run per string and returns the document's bytes. Both the
     * document and the stream are closed by try-with-resources after writing.
     */
    private static byte[] docx(String... paragraphs) throws Exception {
        try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String paragraph : paragraphs) {
                document.createParagraph().createRun().setText(paragraph);
            }
            document.write(out);
            return out.toByteArray();
        }
    }

    /**
     * Loads the content's metadata, opens the stored bytes by content store id, and extracts text
     * according to the MIME type.
     */
    private String text(Long relatedContentId) throws Exception {
        RelatedContent content = relatedContentService.getRelatedContent(relatedContentId, false);
        try (InputStream in = contentStorage.getContentObject(content.getContentStoreId()).getContent()) {
            return content.getMimeType().equals(DOCX) ? new XWPFWordExtractor(new XWPFDocument(in)).getText() : pdfText(IOUtils.toByteArray(in));
        }
    }

    private static String pdfText(byte[] pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(document);
        }
    }

    /**
     * Returns the first page, of at most 10 items, of content stored under the given field of the
     * process instance.
     */
    private List<RelatedContent> fieldContent(String processInstanceId, String field) {
        return relatedContentService.getFieldContentForProcessInstance(processInstanceId, field, 10, 0).getContent();
    }

    /**
     * templateId is an expression field read from the process variable "templateId" at run time,
     * while the other fields are fixed strings. variableName names the variable that receives the
     * created content's id, which the tests read back as a Long.
     */
    private static String generateTask(String id, String variable, String format) {
        return "<serviceTask id=\"" + id + "\" activiti:delegateExpression=\"${activiti_generateDocumentDelegate}\"><extensionElements>"
                + "<activiti:field name=\"templateId\" expression=\"${templateId}\"/>"
                + "<activiti:field name=\"templateName\" stringValue=\"letter.docx\"/>"
                + "<activiti:field name=\"variableName\" stringValue=\"" + variable + "\"/>"
                + "<activiti:field name=\"fileName\" stringValue=\"letter\"/>"
                + "<activiti:field name=\"outputFormat\" stringValue=\"" + format + "\"/></extensionElements></serviceTask>";
    }

    @Test
    void generatesWordAndPdfDocumentsFromTheProcessTemplate() throws Exception {
        // A Word task and then a PDF task run from the same template. The user task at the end
        // keeps the instance running so both result variables can be read.
        String key = deployProcess(newKey(), "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"word\"/>"
                + generateTask("word", "letterDoc", "word") + "<sequenceFlow id=\"f2\" sourceRef=\"word\" targetRef=\"pdf\"/>"
                + generateTask("pdf", "letterPdf", "pdf") + "<sequenceFlow id=\"f3\" sourceRef=\"pdf\" targetRef=\"wait\"/>"
                + "<userTask id=\"wait\"/><sequenceFlow id=\"f4\" sourceRef=\"wait\" targetRef=\"end\"/><endEvent id=\"end\"/>");
        RuntimeDocumentTemplate template = new RuntimeDocumentTemplate();
        template.setName("letter.docx");
        // Binds the template to the id of the definition just deployed, looked up by its unique
        // fresh key.
        template.setProcessDefinitionId(repositoryService.createProcessDefinitionQuery().processDefinitionKey(key).singleResult().getId());
        template.setContentStoreId(contentStorage.createContentObject(new ByteArrayInputStream(
                docx("Dear <<[customer]>>,", "you owe <<[variables.get(\"amount\")]>>. <<[extra]>>")), null).getId());
        template = runtimeDocumentTemplateRepository.save(template);

        // The producer adds "extra" = "Ref " + template name, that is "Ref letter.docx". The
        // processor turns "amount" 40 into "40 EUR" and leaves other values as they are.
        TemplateVariableProducer producer = (documentTemplate, execution) -> Collections.singletonMap("extra", "Ref " + documentTemplate.getName());
        TemplateVariableProcessor processor = (documentTemplate, execution, name, value) -> "amount".equals(name) ? value + " EUR" : value;
        // Both hooks are set only around the start, because the process runs both generate tasks
        // inside that call. The finally block clears them even if the start fails.
        ReflectionTestUtils.setField(generateDocumentBean, "templateVariableProducer", producer);
        ReflectionTestUtils.setField(generateDocumentBean, "templateVariableProcessor", processor);
        String processInstanceId;
        try {
            Map<String, Object> variables = new HashMap<>();
            variables.put("templateId", template.getId());
            variables.put("customer", "ACME");
            variables.put("amount", 40);
            processInstanceId = runtimeService.startProcessInstanceByKey(key, variables).getId();
        } finally {
            ReflectionTestUtils.setField(generateDocumentBean, "templateVariableProducer", null);
            ReflectionTestUtils.setField(generateDocumentBean, "templateVariableProcessor", null);
        }

        // The Word result is stored as "letter.docx": the fileName "letter" plus its extension. It
        // holds the customer, the processed amount and the produced "extra" value.
        Long wordId = (Long) runtimeService.getVariable(processInstanceId, "letterDoc");
        assertThat(relatedContentService.getRelatedContent(wordId, false).getName()).isEqualTo("letter.docx");
        assertThat(text(wordId)).contains("Dear ACME,", "you owe 40 EUR. Ref letter.docx");
        Long pdfId = (Long) runtimeService.getVariable(processInstanceId, "letterPdf");
        assertThat(relatedContentService.getRelatedContent(pdfId, false).getMimeType()).isEqualTo("application/pdf");
        assertThat(text(pdfId)).contains("Dear ACME,", "you owe 40 EUR.");
    }

    @Test
    void mergesTheUploadedWordDocumentsOfTwoFields() throws Exception {
        // The merge reads fields "f1" then "f2", in the order of the ';'-separated list, and
        // stores the merged document's id in "merged".
        String key = deployProcess(newKey(), "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"upload\"/>"
                + "<userTask id=\"upload\"/><sequenceFlow id=\"f2\" sourceRef=\"upload\" targetRef=\"merge\"/>"
                + "<serviceTask id=\"merge\" activiti:expression=\"${documentMergeBean.mergeDocuments('f1;f2', 'merged', execution)}\"/>"
                + "<sequenceFlow id=\"f3\" sourceRef=\"merge\" targetRef=\"wait\"/><userTask id=\"wait\"/>"
                + "<sequenceFlow id=\"f4\" sourceRef=\"wait\" targetRef=\"end\"/><endEvent id=\"end\"/>");
        String processInstanceId = runtimeService.startProcessInstanceByKey(key).getId();
        // "f2" is uploaded before "f1", so the check below shows that merge order follows the
        // field list and not upload order.
        relatedContentService.createRelatedContent(null, "second.docx", null, null, null, processInstanceId, "f2", DOCX,
                new ByteArrayInputStream(docx("Second part")), null);
        relatedContentService.createRelatedContent(null, "first.docx", null, null, null, processInstanceId, "f1", DOCX,
                new ByteArrayInputStream(docx("First part")), null);

        // Completing the upload task runs the merge. The instance then waits at "wait".
        taskService.complete(taskService.createTaskQuery().processInstanceId(processInstanceId).singleResult().getId());

        Long mergedId = (Long) runtimeService.getVariable(processInstanceId, "merged");
        RelatedContent merged = relatedContentService.getRelatedContent(mergedId, false);
        // The merged file is named after the first document with "_merged" added, and is attached
        // to the first field, "f1".
        assertThat(merged.getName()).isEqualTo("first_merged.docx");
        assertThat(merged.getField()).isEqualTo("f1");
        String text = text(mergedId);
        // Both parts must be found, and "First part" must come before "Second part".
        assertThat(text.indexOf("First part")).isGreaterThanOrEqualTo(0).isLessThan(text.indexOf("Second part"));
    }

    @Test
    void writesAuditLogPdfsOfATaskAndAProcessInstance() throws Exception {
        // The users' generated ids become the assignees, so the audit PDFs can show their first
        // names.
        User alice = newUser(null), bob = newUser(null);
        alice.setFirstName("Alice");
        bob.setFirstName("Bob");
        userRepository.saveAll(List.of(alice, bob));
        // A complete listener on "review" writes the task PDF to field "taskAudit". The service
        // task after "approve" writes the process PDF to field "processAudit".
        String key = deployProcess(newKey(), "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"review\"/>"
                + "<userTask id=\"review\" name=\"Review claim\" activiti:assignee=\"" + alice.getId() + "\"><extensionElements><activiti:taskListener event=\"complete\""
                + " expression=\"${auditLogBean.generateTaskPdf(task, 'Task audit', false, 'taskAudit')}\"/></extensionElements></userTask>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"review\" targetRef=\"approve\"/><userTask id=\"approve\" name=\"Approve claim\" activiti:assignee=\""
                + bob.getId() + "\"/><sequenceFlow id=\"f4\" sourceRef=\"approve\" targetRef=\"audit\"/>"
                + "<serviceTask id=\"audit\" activiti:expression=\"${auditLogBean.generateProcessInstancePdf(execution, 'Process audit', true, 'processAudit')}\"/>"
                + "<sequenceFlow id=\"f3\" sourceRef=\"audit\" targetRef=\"end\"/><endEvent id=\"end\"/>");
        String processInstanceId = runtimeService.startProcessInstanceByKey(key).getId();
        String reviewId = taskService.createTaskQuery().processInstanceId(processInstanceId).singleResult().getId();
        // A comment by Alice on the review task. The template-based task PDF later shows it as
        // "Alice: Receipts attached".
        Comment comment = new Comment();
        comment.setMessage("Receipts attached");
        comment.setTaskId(reviewId);
        comment.setCreated(new Date());
        comment.setCreatedBy(alice);
        commentRepository.save(comment);
        // Completing "review" fires the listener, which writes the task audit PDF.
        taskService.complete(reviewId);
        // Completing "approve" runs the audit service task and ends the instance, so the
        // finished() history query below finds it.
        taskService.complete(taskService.createTaskQuery().processInstanceId(processInstanceId).singleResult().getId());

        List<RelatedContent> taskAudit = fieldContent(processInstanceId, "taskAudit");
        assertThat(taskAudit).extracting(RelatedContent::getName).containsExactly("Task audit.pdf");
        assertThat(text(taskAudit.get(0).getId())).contains("Review claim", "Task Details");
        List<RelatedContent> processAudit = fieldContent(processInstanceId, "processAudit");
        // The process PDF's name is checked only by its "Process audit - " prefix and ".pdf"
        // suffix.
        assertThat(processAudit).extracting(RelatedContent::getName).singleElement().asString().startsWith("Process audit - ").endsWith(".pdf");
        assertThat(text(processAudit.get(0).getId())).contains("Process Details", "Process Instance Id: " + processInstanceId, "Review claim");

        HistoricProcessInstance finished = historyService.createHistoricProcessInstanceQuery().processInstanceId(processInstanceId).finished().singleResult();
        ByteArrayOutputStream processPdf = new ByteArrayOutputStream();
        // Called directly on the finished history record, with a blank User and the "en" template.
        // The containsSubsequence check requires the tasks and assignees to appear in the order
        // they ran.
        auditLogPdfService.generateProcessInstanceAuditPdfBasedOnTemplate(finished, new User(), processPdf, "en");
        assertThat(pdfText(processPdf.toByteArray())).contains("Process instance id", processInstanceId)
                .containsSubsequence("Review claim", "Assignee: Alice", "Approve claim", "Assignee: Bob");
        HistoricTaskInstance task = historyService.createHistoricTaskInstanceQuery().taskId(reviewId).singleResult();
        ByteArrayOutputStream taskPdf = new ByteArrayOutputStream();
        // no Dutch template: the English one is used
        auditLogPdfService.generateTaskAuditPdfBasedOnTemplate(task, new User(), taskPdf, "nl");
        assertThat(pdfText(taskPdf.toByteArray())).contains("Review claim", task.getId(), "Alice: Receipts attached");
    }

    @Test
    void storedContentGetsAThumbnailAndAPdfPreview() throws Exception {
        // Plain-text content with no process instance, stored under field "notes" with its length
        // given.
        byte[] text = "Minutes of the meeting".getBytes("UTF-8");
        RelatedContent content = relatedContentService.createRelatedContent(null, "minutes.txt", null, null, null, null, "notes", "text/plain",
                new ByteArrayInputStream(text), (long) text.length);

        // Queues thumbnail and preview creation, which complete later on another thread.
        contentRenditionService.asyncProcessContentAndQueueRendition(content.getId());

        // Polls every 100 ms for up to 30 seconds until at least two renditions exist and all are
        // CREATED. If the deadline passes, the assertions below report whatever state was found.
        long deadline = System.currentTimeMillis() + 30000;
        List<ContentRendition> renditions = contentRenditionService.getRenditionsForContent(content);
        while ((renditions.size() < 2 || renditions.stream().anyMatch(r -> r.getStatus() != ContentRenditionStatus.CREATED))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            renditions = contentRenditionService.getRenditionsForContent(content);
        }
        // Collectors.toMap throws on duplicate keys, so this also fails if two renditions share a
        // type.
        assertThat(renditions.stream().collect(Collectors.toMap(ContentRendition::getRenditionType, ContentRendition::getStatus)))
                .containsEntry(ContentRenditionService.THUMBNAIL_RENDITION_TYPE, ContentRenditionStatus.CREATED)
                .containsEntry(ContentRenditionService.PREVIEW_RENDITION_TYPE, ContentRenditionStatus.CREATED);
        ContentRendition thumbnail = contentRenditionService.getRenditionForContent(content, ContentRenditionService.THUMBNAIL_RENDITION_TYPE);
        try (InputStream in = contentStorage.getContentObject(thumbnail.getContentStoreId()).getContent()) {
            // ImageIO.read returns null when no reader recognises the bytes, so a non-null result
            // means the thumbnail decodes as an image.
            assertThat(ImageIO.read(in)).isNotNull();
        }
        ContentRendition preview = contentRenditionService.getRenditionForContent(content, ContentRenditionService.PREVIEW_RENDITION_TYPE);
        try (InputStream in = contentStorage.getContentObject(preview.getContentStoreId()).getContent()) {
            // The preview is a PDF that contains the original text.
            assertThat(pdfText(IOUtils.toByteArray(in))).contains("Minutes of the meeting");
        }
    }
}
