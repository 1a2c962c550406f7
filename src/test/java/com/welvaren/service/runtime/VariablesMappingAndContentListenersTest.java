/*
 * Integration tests that deploy small BPMN processes written as XML strings and drive them through
 * the Activiti engine. One test checks that the sub-process mapping listener copies a parent
 * variable in when the sub-process starts and copies mapped values out when it ends. The other
 * submits a form with two upload fields, then waits for an asynchronous node whose start listeners
 * process the uploaded content and metadata. It then checks the history variables and the stored
 * bytes. Process state is read back through the history, runtime and task services.
 */
package com.welvaren.service.runtime;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.content.storage.api.ContentStorage;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.runtime.Form;
import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.repository.runtime.FormRepository;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ManagementService;
import org.activiti.engine.history.HistoricVariableInstance;
import org.activiti.engine.runtime.Job;
import org.activiti.engine.task.Task;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.support.TransactionTemplate;

class VariablesMappingAndContentListenersTest extends AbstractIntegrationTest {

    /**
     * Attribute added to every modeler extension element in the deployed XML so that each element
     * carries its namespace declaration.
     */
    private static final String MODELER = " xmlns:modeler=\"http://welvaren.com/modeler\"";

    @Autowired
    private HistoryService historyService;

    @Autowired
    private ManagementService managementService;

    @Autowired
    private FormRepository formRepository;

    @Autowired
    private RelatedContentService relatedContentService;

    @Autowired
    private ContentStorage contentStorage;

    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * Builds a name-to-value map from the historic variable records of one process instance, so it
     * also sees variables whose executions have ended. If two records share a name, the later one
     * in the list overwrites the earlier one.
     */
    private Map<String, Object> variables(String processInstanceId) {
        Map<String, Object> result = new HashMap<>();
        for (HistoricVariableInstance variable : historyService.createHistoricVariableInstanceQuery().processInstanceId(processInstanceId).list()) {
            result.put(variable.getVariableName(), variable.getValue());
        }
        return result;
    }

    /**
     * Returns the one open task with the given definition key, or null while none exists yet; the
     * polling loop below relies on that null. singleResult fails if more than one task matches.
     */
    private Task task(String processInstanceId, String key) {
        return taskService.createTaskQuery().processInstanceId(processInstanceId).taskDefinitionKey(key).singleResult();
    }

    /**
     * A sub-process as the editor writes it: the mapping listener on start and end, and one
     * modeler:variablesMapping element per mapping with its form-side name and its in and out names.
     */
    @Test
    void subProcessMapsVariablesInOnStartAndOutOnEnd() {
        // One pattern serves both events: %s becomes "start" or "end", and both listeners resolve
        // the same delegate bean through its expression.
        String listener = "<activiti:executionListener event=\"%s\" delegateExpression=\"${activiti_subProcessVariablesMappingListener}\"/>";
        // The first mapping takes amount in as subAmount and sends subAmount out as total, both
        // typed long. The second mapping has only an out name, so subNote reaches the parent as
        // note only when the sub-process ends.
        String key = deployProcess(newKey(), "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"sub\"/>"
                + "<subProcess id=\"sub\"><extensionElements>" + String.format(listener, "start") + String.format(listener, "end")
                + "<modeler:variablesMapping" + MODELER + "><modeler:mappedVariable>subAmount</modeler:mappedVariable>"
                + "<modeler:inProcessVariable>amount</modeler:inProcessVariable><modeler:outProcessVariable>total</modeler:outProcessVariable>"
                + "<modeler:typeOfMapping>variable</modeler:typeOfMapping><modeler:inVariableType>long</modeler:inVariableType>"
                + "<modeler:outVariableType>long</modeler:outVariableType></modeler:variablesMapping>"
                + "<modeler:variablesMapping" + MODELER + "><modeler:mappedVariable>subNote</modeler:mappedVariable>"
                + "<modeler:outProcessVariable>note</modeler:outProcessVariable></modeler:variablesMapping>"
                + "</extensionElements>"
                + "<startEvent id=\"subStart\"/><sequenceFlow id=\"s1\" sourceRef=\"subStart\" targetRef=\"inner\"/>"
                + "<userTask id=\"inner\"/><sequenceFlow id=\"s2\" sourceRef=\"inner\" targetRef=\"subEnd\"/><endEvent id=\"subEnd\"/></subProcess>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"sub\" targetRef=\"after\"/><userTask id=\"after\"/>"
                + "<sequenceFlow id=\"f3\" sourceRef=\"after\" targetRef=\"end\"/><endEvent id=\"end\"/>");
        // Starting with amount 40 lets the inner task see 40 under subAmount, which shows the
        // in-mapping ran when the sub-process started.
        String processInstanceId = runtimeService.startProcessInstanceByKey(key, Collections.singletonMap("amount", 40L)).getId();

        Task inner = task(processInstanceId, "inner");
        assertThat(taskService.getVariable(inner.getId(), "subAmount")).isEqualTo(40L);

        // Completing the inner task with subAmount 42 ends the sub-process, so the end listener
        // copies 42 to total and "checked" to note.
        Map<String, Object> completion = new HashMap<>();
        completion.put("subAmount", 42L);
        completion.put("subNote", "checked");
        taskService.complete(inner.getId(), completion);

        // amount must still be 40, so the out-mapping writes only to total and does not overwrite
        // the variable that was mapped in.
        assertThat(runtimeService.getVariables(processInstanceId)).containsEntry("total", 42L).containsEntry("note", "checked")
                .containsEntry("amount", 40L);
    }

    /**
     * A user task whose form has an upload field with metadata columns, followed by a node carrying
     * the two listeners exactly as ModelUtil adds them (start event, activiti:class, field
     * expressions, asynchronous node, ignore-on-import markers). The uploaded Box document is
     * already in the local content store, so nothing is fetched, and Box (disabled here) yields no
     * metadata, so the mapped variable is set to null.
     */
    @Test
    void contentAndMetadataListenersRunAfterTheFormIsSubmitted() throws Exception {
        // The saved user becomes the creator of both related content rows created below.
        User user = new User();
        user.setEmail("uploader@example.com");
        user = userRepository.save(user);

        // Template for a metadata column: the file property cm:title maps to the process variable
        // whose id fills %s. That is docTitle for the box field and localTitle for the local-file
        // field.
        String metadata = "\"metaDataColumnDefinitions\":[{\"fileProperty\":\"cm:title\",\"propertyType\":\"string\",\"processVariable\":{\"id\":\"%s\"}}]";
        Form form = new Form();
        form.setName("upload form");
        form.setCreated(new Date());
        // The two upload fields sit in separate columns of one container. Only the field whose
        // service id is box is expected to produce its mapped variable, which the final docTitle
        // and localTitle assertion checks.
        form.setDefinition("{\"name\":\"upload form\",\"fields\":[{\"id\":\"row\",\"type\":\"container\",\"fields\":{"
                + "\"1\":[{\"id\":\"docs\",\"type\":\"upload\",\"params\":{\"fileSource\":{\"serviceId\":\"box\"}}," + String.format(metadata, "docTitle") + "}],"
                + "\"2\":[{\"id\":\"local\",\"type\":\"upload\",\"params\":{\"fileSource\":{\"serviceId\":\"local-file\"}}," + String.format(metadata, "localTitle") + "}]}}]}");
        // The saved form's id becomes the task's formKey, which ties the user task to this
        // definition.
        Long formId = formRepository.save(form).getId();

        // Each listener gets one field, injected from an expression of the same name. The format
        // fills in the listener's simple class name, the field name and the expression name.
        String listener = "<activiti:executionListener event=\"start\" class=\"com.welvaren.runtime.activiti.%s\">"
                + "<activiti:field name=\"%s\" expression=\"${%s}\"/></activiti:executionListener>";
        // The next task is asynchronous, so its start listeners run in a job after the transaction
        // that completes the first task has committed, not in the completing thread.
        String key = deployProcess(newKey(), "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"task\"/>"
                + "<userTask id=\"task\" activiti:formKey=\"" + formId + "\"/><sequenceFlow id=\"f2\" sourceRef=\"task\" targetRef=\"next\"/>"
                + "<userTask id=\"next\" activiti:async=\"true\"><extensionElements>"
                + String.format(listener, "ContentProcessorExecutionListener", "externalContentHandler", "externalContentHandler")
                + String.format(listener, "MetadataExecutionListener", "metadataProcessorHandler", "metadataProcessorHandler")
                + "<modeler:ignore-listener-on-import" + MODELER + ">com.welvaren.runtime.activiti.ContentProcessorExecutionListener</modeler:ignore-listener-on-import>"
                + "<modeler:ignore-listener-on-import" + MODELER + ">com.welvaren.runtime.activiti.MetadataExecutionListener</modeler:ignore-listener-on-import>"
                + "</extensionElements></userTask><sequenceFlow id=\"f3\" sourceRef=\"next\" targetRef=\"end\"/><endEvent id=\"end\"/>");
        String processInstanceId = runtimeService.startProcessInstanceByKey(key).getId();

        // Both rows hold the same bytes and the source box, and they are bound to this instance
        // under the field ids docs and local. Only the first row is kept for the final checks.
        byte[] bytes = "quarterly report".getBytes(StandardCharsets.UTF_8);
        RelatedContent boxDocument = relatedContentService.createRelatedContent(user, "report.txt", "box", "box-file-1", null, processInstanceId,
                "docs", "text/plain", new ByteArrayInputStream(bytes), (long) bytes.length);
        relatedContentService.createRelatedContent(user, "local.txt", "box", "box-file-2", null, processInstanceId,
                "local", "text/plain", new ByteArrayInputStream(bytes), (long) bytes.length);

        // completed within a longer transaction, as a service of the program would: the job waits for its commit
        transactionTemplate.executeWithoutResult(status -> {
            // The half-second sleep keeps the completing transaction open, so a job that ran
            // before the commit would not yet see the completed task.
            taskService.complete(task(processInstanceId, "task").getId());
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });

        // Polls for up to 30000 ms in 100 ms steps until the asynchronous node has created its
        // task. On each pass, a timer job that carries an exception fails the test at once with
        // its message, rather than after the full deadline.
        long deadline = System.currentTimeMillis() + 30000;
        while (task(processInstanceId, "next") == null && System.currentTimeMillis() < deadline) {
            Job failed = managementService.createTimerJobQuery().processInstanceId(processInstanceId).withException().singleResult();
            assertThat(failed).as("failed job: %s", failed == null ? null : failed.getExceptionMessage()).isNull();
            Thread.sleep(100);
        }
        assertThat(task(processInstanceId, "next")).isNotNull();

        Map<String, Object> variables = variables(processInstanceId);
        // containsEntry with a null value requires the key to be present, which tells a variable
        // set to null apart from one that was never set.
        assertThat(variables).containsEntry("docTitle", null).doesNotContainKey("localTitle");
        // The reloaded row must keep its original content store id, and that store object must
        // still return the uploaded bytes.
        RelatedContent stored = relatedContentService.getRelatedContent(boxDocument.getId(), false);
        assertThat(stored.isContentAvailable()).isTrue();
        assertThat(stored.getContentStoreId()).isEqualTo(boxDocument.getContentStoreId());
        assertThat(IOUtils.toByteArray(contentStorage.getContentObject(stored.getContentStoreId()).getContent())).isEqualTo(bytes);
    }
}
