/*
 * Integration tests that drive the editor services against the running engine and database. The
 * first test builds editor JSON in memory with the static diagram, shape and flow helpers, stores
 * the models it references through saveModel, and converts the JSON into a BpmnModel using a
 * custom stencil set. It then deploys that model, starts it and checks where it stops. The second
 * test takes a stencil set through its lifecycle as a logged-in owner: creation, a new version, a
 * history restore, denial to a user of another tenant, favourite, comment, share, zip export and
 * re-import, and deletion. The static x counter places each new shape further right.
 */
package com.welvaren.service.editor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.domain.editor.Model;
import com.welvaren.domain.editor.SharePermission;
import com.welvaren.domain.editor.StencilSet;
import com.welvaren.domain.idm.User;
import com.welvaren.model.common.BaseRestActionRepresentation;
import com.welvaren.model.editor.ShareInfoPermissionRepresentation;
import com.welvaren.model.editor.ShareInfoUpdateRepresentation;
import com.welvaren.model.editor.StencilSetCommentRepresentation;
import com.welvaren.model.editor.StencilSetRepresentation;
import com.welvaren.model.editor.stencil.BpmnStencilItemDefinition;
import com.welvaren.model.editor.stencil.CustomStencilItemDefinition;
import com.welvaren.model.editor.stencil.StencilInfoDefinition;
import com.welvaren.repository.editor.ModelRepository;
import com.welvaren.repository.editor.StencilSetRepository;
import com.welvaren.service.exception.InternalServerErrorException;
import com.welvaren.service.exception.NotFoundException;
import com.welvaren.service.exception.NotPermittedException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.delegate.JavaDelegate;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.core.context.SecurityContextHolder;

class EditorServicesTest extends AbstractIntegrationTest {

    /**
     * Shared by the static JSON helpers to build nodes, and used to parse the request body for the
     * stencil-set creation call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Autowired
    private JsonBpmnService jsonBpmnService;

    @Autowired
    private ModelRepository modelRepository;

    @Autowired
    private StencilSetRepository stencilSetRepository;

    @Autowired
    private AlfrescoStencilSetService alfrescoStencilSetService;

    @Autowired
    private StencilSetJsonService stencilSetJsonService;

    @Autowired
    private StencilSetService stencilSetService;

    /** The custom stencil item's class: copies its field into a variable. */
    public static class Greet implements JavaDelegate {
        /**
         * Filled by the engine's field injection from the service task's field extension named
         * greeting. The stencil set below marks the greeting property for inclusion in the XML
         * under that name, which is how the shape's "hello" reaches this field.
         */
        private Expression greeting;

        @Override
        public void execute(DelegateExecution execution) {
            // The expression is resolved against the running execution. The first test reads the
            // stored variable back as "hello" while the process waits at its user task.
            execution.setVariable("greeting", greeting.getValue(execution));
        }
    }

    @Test
    void editorJsonWithFormsCustomItemSubProcessAndDecisionTaskDeploysAndRuns() throws Exception {
        // The key becomes the process id, and it is reused as a suffix for the sub-process and
        // decision-table keys.
        String key = newKey();
        StencilSet stencilSet = new StencilSet();
        stencilSet.setName("greet set");
        stencilSet.setStencilType(0);
        // Defines one property package holding the greeting property and one custom stencil,
        // GreetTask, whose className points at Greet. The GreetTask shape in the diagram resolves
        // through this set once its id is passed to getBpmnModel.
        stencilSet.setStencilSetJson(("{\"propertyPackages\":[{\"name\":\"greetingpackage\",\"properties\":[{\"id\":\"greeting\",\"type\":\"String\","
                + "\"custom\":{\"includeInXML\":true,\"xmlPropertyName\":\"greeting\"}}]}],\"stencils\":[{\"id\":\"GreetTask\","
                + "\"propertyPackages\":[\"greetingpackage\"],\"custom\":{\"className\":\"" + Greet.class.getName() + "\"}}]}")
                .getBytes(StandardCharsets.UTF_8));
        // save returns the persisted entity, whose generated id is needed for the conversion call.
        stencilSet = stencilSetRepository.save(stencilSet);

        // The sub-process model is a bare start-to-end diagram of three elements (s2, flow fs,
        // e2), which is why each inlined copy below holds exactly three elements.
        ObjectNode subProcessJson = diagram("sub-" + key, shape("s2", "StartNoneEvent", "fs"), flow("fs", "e2"), shape("e2", "EndNoneEvent"));
        Long subProcessId = saveModel(subProcessJson.toString());
        // Only a key is stored for the decision table; the conversion copies this key into the
        // decision task's field extension.
        Long decisionTableId = saveModel("{\"key\":\"table-" + key + "\"}");

        // The start shape's form reference id 11 should appear as the deployed start event's form
        // key "11".
        ObjectNode start = shape("start", "StartNoneEvent", "f1");
        ((ObjectNode) start.get("properties")).putObject("formreference").put("id", 11);
        // Two collapsed sub-processes reference the same stored model, to check that inlining it
        // twice does not produce clashing element ids.
        ObjectNode sub = shape("sub", "SubProcessCollapsed", "f2");
        ((ObjectNode) sub.get("properties")).putObject("subprocessreference").put("id", subProcessId);
        ObjectNode sameSub = shape("sameSub", "SubProcessCollapsed", "f2b");
        ((ObjectNode) sameSub.get("properties")).putObject("subprocessreference").put("id", subProcessId);
        ObjectNode greet = shape("greet", "GreetTask", "f3");
        ((ObjectNode) greet.get("properties")).put("greeting", "hello");
        ObjectNode userTask = shape("ut", "UserTask", "f4");
        ((ObjectNode) userTask.get("properties")).putObject("formreference").put("id", 12);
        ObjectNode decision = shape("dt", "DecisionTask", "f5");
        ((ObjectNode) decision.get("properties")).putObject("decisiontaskdecisiontablereference").put("id", decisionTableId).put("name", "table");
        // The chain is start, sub, sameSub, greet, ut, dt, end. Each flow is its own child shape,
        // listed between the shapes it joins.
        ObjectNode json = diagram(key, start, flow("f1", "sub"), sub, flow("f2", "sameSub"), sameSub, flow("f2b", "greet"), greet, flow("f3", "ut"), userTask,
                flow("f4", "dt"), decision, flow("f5", "end"), shape("end", "EndNoneEvent"));

        // Passing the stencil set id lets the converter recognise GreetTask as a custom service
        // task with Greet as its class.
        BpmnModel bpmnModel = jsonBpmnService.getBpmnModel(json.toString(), -1L, 1, new Date(), stencilSet.getId(), true);

        // A decision task is emitted as a ServiceTask whose implementation is the decision
        // delegate expression, so the cast holds.
        ServiceTask decisionTask = (ServiceTask) bpmnModel.getMainProcess().getFlowElement("dt");
        assertThat(decisionTask.getImplementation()).isEqualTo("${activiti_executeDecisionDelegate}");
        assertThat(decisionTask.getFieldExtensions().get(0).getStringValue()).isEqualTo("table-" + key);
        // The table's model id travels as an attribute of a decisiontable-reference extension
        // element, alongside its key in the field extension.
        assertThat(decisionTask.getExtensionElements().get("decisiontable-reference").get(0)
                .getAttributeValue("http://welvaren.com/modeler", "decisiontablereferenceid")).isEqualTo(String.valueOf(decisionTableId));
        SubProcess subProcess = (SubProcess) bpmnModel.getMainProcess().getFlowElement("sub");
        // The collapsed reference is replaced by a real SubProcess with the referenced model's
        // elements copied in.
        assertThat(subProcess.getFlowElements()).hasSize(3);
        // two copies of the same model keep ids of their own
        assertThat(subProcess.getFlowElements()).extracting("id").containsOnly("sub-s2", "sub-fs", "sub-e2");
        assertThat(((SubProcess) bpmnModel.getMainProcess().getFlowElement("sameSub")).getFlowElements()).extracting("id")
                .containsOnly("sameSub-s2", "sameSub-fs", "sameSub-e2");
        // The referenced model id is kept as the text of a subprocess-id extension element.
        assertThat(subProcess.getExtensionElements().get("subprocess-id").get(0).getElementText()).isEqualTo(String.valueOf(subProcessId));

        // addBpmnModel deploys the in-memory model directly, so the engine runs exactly the
        // converter's output.
        repositoryService.createDeployment().addBpmnModel(key + ".bpmn20.xml", bpmnModel).deploy();
        // The start runs synchronously through both inlined sub-processes (each goes from start to
        // end with no wait state) and through greet, so the instance stops at ut.
        ProcessInstance instance = runtimeService.startProcessInstanceByKey(key);
        // singleResult fails if more than one task is active; only ut is, because the decision
        // task after it has not been reached yet.
        Task task = taskService.createTaskQuery().processInstanceId(instance.getId()).singleResult();
        assertThat(task.getTaskDefinitionKey()).isEqualTo("ut");
        // The user task's form reference id 12 becomes the form key "12".
        assertThat(task.getFormKey()).isEqualTo("12");
        assertThat(runtimeService.getVariable(instance.getId(), "greeting")).isEqualTo("hello");
        // The start event's form key is checked on the deployed model, because no task is ever
        // created for a start event.
        assertThat(repositoryService.getBpmnModel(instance.getProcessDefinitionId()).getMainProcess().getInitialFlowElement())
                .extracting("formKey").isEqualTo("11");

        // Unparseable editor JSON surfaces as InternalServerErrorException rather than as a parse
        // exception.
        assertThatThrownBy(() -> jsonBpmnService.getBpmnModel("{not json", 1L, 1, new Date(), null, true))
                .isInstanceOf(InternalServerErrorException.class);
    }

    @Test
    void stencilSetsAreCreatedFromTheDefaultVersionedSharedCommentedExportedAndImported() throws Exception {
        // The owner and the reader share one new tenant, so the reader can be a share target. A
        // user of a different tenant is created later to check denial.
        User owner = newUser(newTenant());
        User reader = newUser(owner.getTenantId());
        // All calls below run as the owner until the tenant switch; the finally block clears the
        // security context so the login does not reach other tests.
        login(owner);
        try {
            // A null id yields the default stencil set; having more than five stencils is the
            // check used for a full set.
            assertThat(alfrescoStencilSetService.getStencilSetForEditor(null).get("stencils").size()).isGreaterThan(5);
            // The body holds only name, description and type, yet the next info call lists default
            // items such as UserTask, so creation copies the default stencils.
            StencilSetRepresentation created = alfrescoStencilSetService.createStencilSet(
                    (ObjectNode) MAPPER.readTree("{\"name\":\"set\",\"description\":\"d\",\"stencilType\":1}"));
            Long id = created.getId();

            StencilInfoDefinition info = alfrescoStencilSetService.getStencilSetInfo(id);
            assertThat(info.getStencilItems()).extracting("id").contains("UserTask", "DecisionTask");
            BpmnStencilItemDefinition item = new BpmnStencilItemDefinition();
            item.setId("GreetTask");
            item.setName("Greet");
            item.setType("node");
            item.setGroup("Custom");
            CustomStencilItemDefinition custom = new CustomStencilItemDefinition();
            custom.setClassName(Greet.class.getName());
            item.setCustomStencilItem(custom);
            info.addStencilItem(item);
            // Saving the edited info makes GreetTask the only custom item and raises the version
            // from 1 to 2.
            alfrescoStencilSetService.saveStencilSetForEditor(id, info);
            assertThat(stencilSetJsonService.getCustomStencilItems(id)).extracting("id", "className").containsExactly(
                    org.assertj.core.groups.Tuple.tuple("GreetTask", Greet.class.getName()));
            assertThat(stencilSetService.getStencilSet(id).getVersion()).isEqualTo(2);

            // The first history entry is used as the version to revive; it predates the custom
            // item.
            Long firstVersion = alfrescoStencilSetService.getStencilSetHistoryCollection(id, false).getData().get(0).getId();
            BaseRestActionRepresentation revive = new BaseRestActionRepresentation();
            revive.setAction("useAsNewVersion");
            // useAsNewVersion makes that older content current again, so the custom item
            // disappears.
            alfrescoStencilSetService.executeStencilSetHistoryAction(id, firstVersion, revive);
            assertThat(stencilSetJsonService.getCustomStencilItems(id)).isEmpty();
            // An unknown history id, -1, is reported as not found.
            assertThatThrownBy(() -> alfrescoStencilSetService.executeStencilSetHistoryAction(id, -1L, revive)).isInstanceOf(NotFoundException.class);
            // A tenant admin of another tenant is refused both reading the set and reviving its
            // history.
            login(newUser(newTenant()), "tenant-admin");
            assertThatThrownBy(() -> alfrescoStencilSetService.getStencilSetInfo(id)).isInstanceOf(NotPermittedException.class);
            assertThatThrownBy(() -> alfrescoStencilSetService.executeStencilSetHistoryAction(id, firstVersion, revive))
                    .isInstanceOf(NotPermittedException.class);
            // Switch back to the owner before the remaining owner calls.
            login(owner);

            // An info object with only the favourite flag set is enough to mark the set as a
            // favourite of the current user.
            StencilInfoDefinition favorite = new StencilInfoDefinition();
            favorite.setFavorite(true);
            alfrescoStencilSetService.saveStencilSetInfo(id, favorite);
            assertThat(stencilSetService.isStencilSetFavoriteForUser(id, owner)).isTrue();
            StencilSetCommentRepresentation comment = new StencilSetCommentRepresentation();
            comment.setMessage("looks good");
            alfrescoStencilSetService.createStencilComment(id, comment);
            assertThat(alfrescoStencilSetService.getStencilSetComments(id, true).getData()).extracting("message").containsExactly("looks good");

            // The update lists only additions: the reader with READ permission.
            ShareInfoPermissionRepresentation share = new ShareInfoPermissionRepresentation();
            share.setUserId(reader.getId());
            share.setSharePermission(SharePermission.READ);
            ShareInfoUpdateRepresentation update = new ShareInfoUpdateRepresentation();
            update.setAdded(Collections.singletonList(share));
            alfrescoStencilSetService.updateShareInfoForProcess(id, update);
            // The share info then holds exactly one entry, the reader's READ.
            assertThat(alfrescoStencilSetService.getStencilSetShareInfo(id).getData()).extracting("permission").containsExactly(SharePermission.READ);
            // The owner's own listing, filtered by myStencils and sorted by name, contains the
            // set.
            assertThat(alfrescoStencilSetService.getStencilSets("myStencils", "nameAsc", null).getData()).extracting("id").contains(id);

            // The export writes the zip into the mock response body, and those bytes are fed
            // straight back into the import as an uploaded file.
            MockHttpServletResponse zip = new MockHttpServletResponse();
            alfrescoStencilSetService.getStencilSetZip(zip, id);
            StencilSetRepresentation imported = alfrescoStencilSetService.importStencilData(new MockHttpServletRequest(),
                    new MockMultipartFile("file", "set.zip", "application/zip", zip.getContentAsByteArray()));
            // The import creates a new set instead of overwriting the exported one, and the new
            // set carries the full stencil list.
            assertThat(imported.getId()).isNotEqualTo(id);
            assertThat(alfrescoStencilSetService.getStencilSetForEditor(imported.getId()).get("stencils").size()).isGreaterThan(5);

            // The deletion is checked on the repository directly.
            alfrescoStencilSetService.deleteStencilSet(id);
            assertThat(stencilSetRepository.findById(id)).isEmpty();
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    /**
     * Stores raw editor JSON under a fixed name and returns the generated id that other shapes use
     * as a reference.
     */
    private Long saveModel(String json) {
        Model model = new Model();
        model.setName("model");
        model.setModelEditorJson(json);
        return modelRepository.save(model).getId();
    }

    /**
     * Builds the canvas node (resourceId canvas, BPMNDiagram stencil, process_id) with the shapes
     * as childShapes in the given order.
     */
    private static ObjectNode diagram(String processId, ObjectNode... shapes) {
        ObjectNode diagram = MAPPER.createObjectNode();
        diagram.put("resourceId", "canvas");
        diagram.putObject("stencil").put("id", "BPMNDiagram");
        diagram.putObject("properties").put("process_id", processId);
        ArrayNode childShapes = diagram.putArray("childShapes");
        for (ObjectNode shape : shapes) {
            childShapes.add(shape);
        }
        return diagram;
    }

    /**
     * Layout counter for shape. It is static and never reset, so each call anywhere in the JVM
     * moves the next shape 150 further right.
     */
    private static int x;

    /**
     * overrideid equals the resource id, and the converter uses it as the element id, so the
     * assertions can look elements up by these ids. Each outgoing target is listed by its
     * resourceId.
     */
    private static ObjectNode shape(String id, String stencil, String... outgoing) {
        ObjectNode shape = MAPPER.createObjectNode();
        shape.put("resourceId", id);
        shape.putObject("stencil").put("id", stencil);
        shape.putObject("properties").put("overrideid", id);
        shape.putArray("childShapes");
        ArrayNode out = shape.putArray("outgoing");
        for (String target : outgoing) {
            out.addObject().put("resourceId", target);
        }
        // Worked example: the first call sets x to 150, giving bounds 150 to 250 by 100 to 180;
        // the second gives 300 to 400, so the boxes do not overlap.
        x += 150;
        ObjectNode bounds = shape.putObject("bounds");
        bounds.putObject("upperLeft").put("x", x).put("y", 100);
        bounds.putObject("lowerRight").put("x", x + 100).put("y", 180);
        shape.putArray("dockers");
        return shape;
    }

    /**
     * A sequence flow is a shape with the SequenceFlow stencil, one outgoing entry, and a target
     * node that names the same resource.
     */
    private static ObjectNode flow(String id, String target) {
        ObjectNode flow = shape(id, "SequenceFlow", target);
        flow.putObject("target").put("resourceId", target);
        // putArray replaces the empty dockers array that shape created with two dockers at (50,
        // 40).
        ArrayNode dockers = flow.putArray("dockers");
        dockers.addObject().put("x", 50).put("y", 40);
        dockers.addObject().put("x", 50).put("y", 40);
        return flow;
    }
}
