/*
 * Integration tests for the editor's model checks and for process scope resolution. Before each
 * test a form, a decision table, a sub-process and a root process are stored as editor JSON
 * through the string helpers diagram and shape; the root JSON and the ids are kept in fields, and
 * the security context is cleared after each test. The validator test parses small BPMN XML
 * snippets through model and parse and compares the reported error codes with expected lists; the
 * form validator test reads its field lists from JSON. The scope tests ask which forms, fields,
 * variables and decision tables are visible at an activity, both in stored editor models and in a
 * process deployed to the engine with a decision table written through JDBC.
 */
package com.welvaren.service.editor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.dmn.xml.converter.DmnXMLConverter;
import com.welvaren.domain.editor.Model;
import com.welvaren.domain.idm.User;
import com.welvaren.editor.dmn.converter.DmnJsonConverter;
import com.welvaren.editor.json.converter.user.AlfrescoActionUserElementInfo;
import com.welvaren.editor.json.converter.user.PublishAsUserElementInfo;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.scope.ProcessScopeIdentifierRepresentation;
import com.welvaren.model.editor.validation.FormValidationError;
import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.repository.editor.ModelRepository;
import com.welvaren.repository.runtime.DocumentTemplateRepository;
import com.welvaren.runtime.activiti.bean.userlookup.SpecificUserRetrieverProvider;
import com.welvaren.service.api.GroupService;
import com.welvaren.service.api.UserService;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.ClassWhitelistingValidator;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidator;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorNames;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;
import com.welvaren.service.editor.bpmn.validation.validator.ErrorBuilder;
import com.welvaren.service.editor.bpmn.validation.validator.impl.*;
import com.welvaren.service.editor.bpmn.validation.validator.impl.alfresco.*;
import com.welvaren.service.editor.form.validation.FormValidationConfig;
import com.welvaren.service.editor.form.validator.FormValidatorImpl;
import com.welvaren.service.editor.form.validator.impl.ReferenceFieldValidator;
import com.welvaren.service.editor.form.validator.impl.UniqueFieldIdValidator;
import com.welvaren.service.editor.form.validator.impl.VisibilityValidator;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;
import com.welvaren.service.runtime.EmailTemplateService;
import com.welvaren.service.runtime.RuntimeProcessScopeService;
import com.welvaren.service.runtime.scope.RuntimeProcessScopeState;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.Association;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.GraphicInfo;
import org.activiti.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.activiti.engine.impl.util.io.StringStreamSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.context.SecurityContextHolder;

class EditorValidationAndScopeTest extends AbstractIntegrationTest {

    /**
     * The test XML uses modeler elements and attributes, so the modeler prefix is declared by
     * inserting it into the opening definitions tag of the inherited header.
     */
    private static final String HEAD = BPMN_HEAD.replace("<definitions ", "<definitions xmlns:modeler=\"http://welvaren.com/modeler\" ");

    @Autowired private ObjectMapper objectMapper;
    @Autowired private ModelRepository modelRepository;
    @Autowired private ProcessScopeService processScopeService;
    @Autowired private RuntimeProcessScopeService runtimeProcessScopeService;
    @Autowired private ProcessEngineConfigurationImpl engineConfiguration;
    @Autowired private DocumentTemplateRepository documentTemplateRepository;
    @Autowired private UserService userService;
    @Autowired private GroupService groupService;
    @Autowired private EmailTemplateService emailTemplateService;
    @Autowired private SpecificUserRetrieverProvider specificUserRetrieverProvider;
    @Autowired private JdbcTemplate jdbcTemplate;
    @Autowired private JsonBpmnService jsonBpmnService;

    /**
     * Set again by storeModels before each test. These ids are what the editor JSON references and
     * what the scope assertions look for.
     */
    private Long formId, tableId, subId, rootId;
    private String rootJson;

    /**
     * Stores a form (amount, outcome approve), a decision table (output risk), a sub-process with a
     * form field comment, and a root process: start (form) - sub - decision - review - end, with the
     * process variable caseId.
     */
    @BeforeEach
    void storeModels() throws Exception {
        // The model saves need a logged-in user; an empty User is enough here, and clearUser
        // removes it afterwards.
        login(new User());
        formId = save("{\"fields\":[{\"id\":\"amount\",\"name\":\"Amount\",\"type\":\"integer\"}],\"outcomes\":[{\"id\":\"approve\",\"name\":\"approve\"}]}");
        Long subFormId = save("{\"fields\":[{\"id\":\"comment\",\"name\":\"Comment\",\"type\":\"text\"}]}");
        // With variableId risk and newVariable true, the table declares a process variable risk of
        // type string, which the scope test reads back.
        tableId = save("{\"key\":\"risk-table\",\"outputExpressions\":[{\"id\":\"o1\",\"variableId\":\"risk\",\"variableType\":\"variable\","
                + "\"type\":\"string\",\"newVariable\":true}]}");
        // The sub-process's only form is subFormId, so the field comment is visible only by
        // following the sub-process.
        subId = save(diagram("sub", shape("s2", "StartNoneEvent", "", "g1"), shape("g1", "SequenceFlow", "", "inner"),
                shape("inner", "UserTask", "\"formreference\":{\"id\":" + subFormId + "}", "g2"), shape("g2", "SequenceFlow", "", "e2"),
                shape("e2", "EndNoneEvent", "")));
        // Properties are passed as raw JSON fragments; an empty string adds none.
        rootJson = diagram("root", shape("start", "StartNoneEvent", "\"formreference\":{\"id\":" + formId + "}", "f1"),
                shape("f1", "SequenceFlow", "", "sub"), shape("sub", "SubProcessCollapsed", "\"subprocessreference\":{\"id\":" + subId + "}", "f2"),
                shape("f2", "SequenceFlow", "", "decide"),
                shape("decide", "DecisionTask", "\"decisiontaskdecisiontablereference\":{\"id\":" + tableId + "}", "f3"),
                shape("f3", "SequenceFlow", "", "review"), shape("review", "UserTask", "", "f4"), shape("f4", "SequenceFlow", "", "end"),
                shape("end", "EndNoneEvent", ""));
        // rootId lets getBpmnModel and the scope service resolve the root as a stored model.
        rootId = save(rootJson);
    }

    @AfterEach
    void clearUser() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void bpmnValidatorsReportTheirCodesOnBrokenModelsAndNothingOnAValidOneHonouringTheSettings() throws Exception {
        // One ErrorBuilder and one SpecificUserValidator are shared by the publish, action and
        // metadata validators built below.
        ErrorBuilder errorBuilder = new ErrorBuilder();
        SpecificUserValidator users = new SpecificUserValidator(specificUserRetrieverProvider, errorBuilder);
        PublishTaskValidator publish = new PublishTaskValidator(new PublishAsUserElementInfo(), users, errorBuilder);
        ClassWhitelistingValidator whitelist = new ClassWhitelistingValidator();
        // Only classes under this package prefix are accepted as delegate classes. The
        // service-task case below relies on a class outside the prefix being forbidden and one
        // inside it passing.
        whitelist.addWhitelistedClasses(Collections.singleton("com.welvaren."));
        // The service-task and user-task validators receive their repositories, services and
        // nested validators through setters before use.
        ServiceTaskValidator serviceTasks = new ServiceTaskValidator();
        serviceTasks.setDocumentTemplateRepository(documentTemplateRepository);
        serviceTasks.setUserService(userService);
        serviceTasks.setWhitelistingValidator(whitelist);
        serviceTasks.setBoxPublishTaskValidator(new BoxPublishTaskValidator(publish));
        serviceTasks.setGoogleDrivePublishTaskValidator(new GoogleDrivePublishTaskValidator(publish));
        serviceTasks.setAlfrescoPublishTaskValidator(new AlfrescoPublishTaskValidator(errorBuilder, new PublishAsUserElementInfo(), users));
        serviceTasks.setAlfrescoActionValidator(new AlfrescoActionValidator(new AlfrescoActionUserElementInfo(), users, errorBuilder));
        serviceTasks.setAlfrescoGetMetadataValidator(new AlfrescoGetMetadataValidator(new PublishAsUserElementInfo(), users));
        serviceTasks.setAlfrescoUpdateMetadataValidator(new AlfrescoUpdateMetadataValidator(new PublishAsUserElementInfo(), users));
        UserTaskValidator userTasks = new UserTaskValidator();
        userTasks.setUserService(userService);
        userTasks.setGroupService(groupService);
        userTasks.setEmailTemplateService(emailTemplateService);
        userTasks.setWhitelistingValidator(whitelist);
        // on enables every validator and keeps deployment validation. off disables every validator
        // but keeps deployment validation. settings(true, false), used further down, turns off
        // only deployment validation.
        EditorValidatorSettings on = settings(true, true), off = settings(false, true);
        // Every call shares the scope of the root editor model, so a form field such as amount
        // counts as known while ghost does not.
        ProcessScopeState scope = processScopeService.getBPMNProcessScopeState(rootJson);

        // The valid process: start, a user task assigned to the initiator and carrying the
        // initiator marker, and an end, joined by flows s-u and u-e.
        String valid = "<startEvent id='s'/>" + flow("s", "u") + "<userTask id='u' activiti:assignee='${initiator}'><extensionElements>"
                + "<modeler:activiti-idm-initiator>true</modeler:activiti-idm-initiator></extensionElements></userTask>" + flow("u", "e") + "<endEvent id='e'/>";
        List<EditorValidator> all = Arrays.asList(new AssociationValidator(), new BoundaryEventValidator(), new BusinessRuleTaskValidator(),
                new CallActivityValidator(), new DecisionTaskValidator(), new DiagramInterchangeInfoValidator(), new EditorProcessDefinitionValidator(),
                new EventValidator(), new ExecutionVariableValidator(), new ExpressionValidator(), new IntermediateCatchEventValidator(),
                new IntermediateThrowEventValidator(), new LoopDetectionValidator(), new MailTaskValidator(), new ManualTaskValidator(),
                new MetadataTaskValidator(), new OutgoingAndIncomingFlowValidator(), new ScriptTaskValidator(), new SequenceFlowValidator(),
                serviceTasks, new SignalValidator(), new StartEventValidator(), new StoreEntityTaskValidator(), new SubProcessValidator(), userTasks);
        // Every validator must report nothing on the valid model with all checks enabled, so each
        // broken case below is caused by the element it adds.
        for (EditorValidator validator : all) {
            assertThat(codes(validator, on, model(valid), scope)).as(validator.getClass().getSimpleName()).isEmpty();
        }

        BpmnModel association = model(valid);
        // An Association with neither a source nor a target reference yields both reference
        // errors.
        association.getMainProcess().addArtifact(new Association());
        assertCodes(new AssociationValidator(), on, association, scope, ErrorCodes.ASSOCIATION_INVALID_SOURCE_REFERENCE, ErrorCodes.ASSOCIATION_INVALID_TARGET_REFERENCE);
        // b1 places a cancel event definition on a user task rather than a transaction; b2 has no
        // event definition at all.
        assertCodes(new BoundaryEventValidator(), on, model(valid + "<boundaryEvent id='b1' attachedToRef='u'><cancelEventDefinition/></boundaryEvent>"
                + "<boundaryEvent id='b2' attachedToRef='u'/>"), scope, ErrorCodes.BOUNDARY_EVENT_CANCEL_ONLY_ON_TRANSACTION, ErrorCodes.BOUNDARY_EVENT_NO_EVENT_DEFINITION);
        assertCodes(new BusinessRuleTaskValidator(), on, model("<businessRuleTask id='r'/>"), scope, ErrorCodes.BUSINESSRULETASK_NOT_ALLOWED);
        // With validators disabled the same business-rule task is accepted; an empty expected list
        // asserts that no errors are reported.
        assertCodes(new BusinessRuleTaskValidator(), off, model("<businessRuleTask id='r'/>"), scope);
        // A loop cardinality of 11 is rejected here, and so is 2.5 in the next call.
        assertCodes(new CallActivityValidator(), on, model("<callActivity id='c' calledElement='x'><multiInstanceLoopCharacteristics>"
                + "<loopCardinality>11</loopCardinality></multiInstanceLoopCharacteristics></callActivity>"), scope, ErrorCodes.ACTIVITY_MULTIINSTANCE_NOT_ALLOWED_LOOP_CARDINALITY);
        assertCodes(new CallActivityValidator(), on, model("<callActivity id='c' calledElement='x'><multiInstanceLoopCharacteristics>"
                + "<loopCardinality>2.5</loopCardinality></multiInstanceLoopCharacteristics></callActivity>"), scope, ErrorCodes.ACTIVITY_MULTIINSTANCE_NOT_ALLOWED_LOOP_CARDINALITY);
        // A decision delegate task with neither a table key nor a table reference reports a
        // missing decision table.
        assertCodes(new DecisionTaskValidator(), on, model("<serviceTask id='d' activiti:delegateExpression='${activiti_executeDecisionDelegate}'/>"), scope,
                ErrorCodes.DECISION_TASK_NO_DECISION_TABLE);
        BpmnModel diagram = model(valid);
        // Graphic info for an id with no element is only a warning, so codes is compared directly,
        // including the "warning " prefix, instead of going through assertCodes.
        diagram.addGraphicInfo("ghost", new GraphicInfo());
        assertThat(codes(new DiagramInterchangeInfoValidator(), on, diagram, scope)).containsExactly("warning " + ErrorCodes.DI_INVALID_REFERENCE.getCode());
        assertCodes(new EditorProcessDefinitionValidator(), on, model("<userTask id='u'/>"), scope,
                ErrorCodes.PROCESS_DEFINITION_MISSING_START_EVENT, ErrorCodes.PROCESS_DEFINITION_MISSING_END_EVENT);
        // One timer definition has no configuration, and one signal reference names a signal that
        // is not defined.
        assertCodes(new EventValidator(), on, model("<intermediateCatchEvent id='t'><timerEventDefinition/></intermediateCatchEvent>"
                + "<intermediateCatchEvent id='g'><signalEventDefinition signalRef='nope'/></intermediateCatchEvent>"), scope,
                ErrorCodes.EVENT_TIMER_MISSING_CONFIGURATION, ErrorCodes.SIGNAL_EVENT_INVALID_SIGNAL_REF);
        // A blank variable name (a single space) is reported once; the variable named ok passes.
        assertCodes(new ExecutionVariableValidator(), on, model("<extensionElements><modeler:executionvariables modeler:variableName=' '/>"
                + "<modeler:executionvariables modeler:variableName='ok'/></extensionElements>" + valid), scope, ErrorCodes.EXECUTION_VARIABLE_NAME_MISSING);
        // The unterminated expression fails to parse in the engine's expression manager, which
        // codes passes in.
        assertCodes(new ExpressionValidator(), on, model("<userTask id='u' activiti:assignee='${broken'/>"), scope, ErrorCodes.EXPRESSION_INVALID_SYNTAX);
        assertCodes(new IntermediateCatchEventValidator(), on, model("<intermediateCatchEvent id='c'/>"), scope,
                ErrorCodes.INTERMEDIATE_CATCH_EVENT_NO_EVENTDEFINITION);
        // A message definition on a throw event produces two codes: invalid event definition, and
        // intermediate throw event not allowed.
        assertCodes(new IntermediateThrowEventValidator(), on, model("<intermediateThrowEvent id='t'><messageEventDefinition/></intermediateThrowEvent>"),
                scope, ErrorCodes.THROW_EVENT_INVALID_EVENTDEFINITION, ErrorCodes.INTERMEDIATE_THROW_EVENT_NOT_ALLOWED);
        // The extra flow u-u loops a node onto itself.
        assertCodes(new LoopDetectionValidator(), on, model(valid + flow("u", "u")), scope, ErrorCodes.SEQUENCEFLOW_SAME_SOURCE_TARGET);
        // The to field holds no address and the from field lists two addresses, giving one code
        // for each field.
        assertCodes(new MailTaskValidator(), on, model("<serviceTask id='m' activiti:type='mail'><extensionElements>"
                + "<activiti:field name='to' stringValue='no-address'/><activiti:field name='from' stringValue='a@welvaren.local, b@welvaren.local'/>"
                + "</extensionElements></serviceTask>"), scope, ErrorCodes.MAIL_TASK_INVALID_TO, ErrorCodes.MAIL_TASK_INVALID_FROM);
        assertCodes(new ManualTaskValidator(), on, model("<manualTask id='m'/>"), scope, ErrorCodes.MANUALTASK_NOT_ALLOWED);
        String putMetadata = "<serviceTask id='p' activiti:class='com.welvaren.runtime.activiti.bean.AlfrescoPutMetadataActivityBehavior'>";
        // p has no fields at all; q names the input source field ghost, which the scope lacks.
        assertCodes(new MetadataTaskValidator(), on, model(putMetadata + "</serviceTask>" + putMetadata.replace("'p'", "'q'")
                + "<extensionElements><activiti:field name='inputSourceField' stringValue='ghost'/></extensionElements></serviceTask>"), scope,
                ErrorCodes.ALFRESCO_PUT_METADATA_TASK_NO_CONTENT, ErrorCodes.INPUT_SOURCE_FIELD_INVALID);
        // Worked count: s and u have no outgoing flow, and u and e have no incoming flow, so each
        // code appears twice. A start event needs no incoming flow and an end event no outgoing
        // flow.
        assertCodes(new OutgoingAndIncomingFlowValidator(), on, model("<startEvent id='s'/><userTask id='u'/><endEvent id='e'/>"), scope,
                ErrorCodes.FLOW_NODE_NO_OUTGOING_FLOWS, ErrorCodes.FLOW_NODE_NO_OUTGOING_FLOWS, ErrorCodes.FLOW_NODE_NO_INCOMING_FLOWS, ErrorCodes.FLOW_NODE_NO_INCOMING_FLOWS);
        // g is a groovy script task; x has neither a script nor a format.
        String groovy = "<scriptTask id='g' scriptFormat='groovy'><script>1</script></scriptTask><scriptTask id='x'/>";
        // With validators enabled, not-allowed appears three times across the two tasks, and x
        // also reports its missing script and format.
        assertCodes(new ScriptTaskValidator(), on, model(groovy), scope, ErrorCodes.SCRIPTTASK_NOT_ALLOWED, ErrorCodes.SCRIPTTASK_NOT_ALLOWED,
                ErrorCodes.SCRIPTTASK_NOT_ALLOWED, ErrorCodes.SCRIPT_TASK_MISSING_SCRIPT, ErrorCodes.SCRIPTTASK_NO_SCRIPTFORMAT);
        // Disabled settings drop only the not-allowed codes; the missing script and format are
        // still reported.
        assertCodes(new ScriptTaskValidator(), off, model(groovy), scope, ErrorCodes.SCRIPT_TASK_MISSING_SCRIPT, ErrorCodes.SCRIPTTASK_NO_SCRIPTFORMAT);
        // With deployment validation off, a script task is still flagged as not allowed, but only
        // as a warning.
        assertThat(codes(new ScriptTaskValidator(), settings(true, false), model("<scriptTask id='g' scriptFormat='js'><script>1</script></scriptTask>"), scope))
                .containsExactly("warning " + ErrorCodes.SCRIPTTASK_NOT_ALLOWED.getCode());
        // Template for a conditional flow from s to e whose condition reads a form field; the
        // first %s takes the flow id and the second the field id.
        String condition = "<sequenceFlow id='%s' sourceRef='s' targetRef='e'><extensionElements><modeler:conditionDefinition leftFormFieldId='%s'"
                + " operator='==' rightValue='1'/></extensionElements></sequenceFlow>";
        // c1 and c2 share source and target, which yields one duplicate code. c2's field ghost is
        // not in scope while amount is, and s-nowhere points at no element.
        assertCodes(new SequenceFlowValidator(), on, model("<startEvent id='s'/><endEvent id='e'/>" + String.format(condition, "c1", "amount")
                + String.format(condition, "c2", "ghost") + flow("s", "nowhere")), scope, ErrorCodes.SEQ_FLOW_DUPLICATED,
                ErrorCodes.FLOW_CONDITION_INVALID_FORM_FIELD_REFERENCE, ErrorCodes.SEQ_FLOW_INVALID_TARGET);
        // a has no implementation; b uses an expression where only classes are accepted; c's class
        // lies outside the whitelisted prefix, while d's class inside it passes. The rest-call,
        // document and last class-based tasks lack their configuration, and the document's
        // template id matches no stored template. Across these tasks not-allowed appears four
        // times.
        assertCodes(serviceTasks, on, model("<serviceTask id='a'/><serviceTask id='b' activiti:expression='${x}'/>"
                + "<serviceTask id='c' activiti:class='org.example.Forbidden'/><serviceTask id='d' activiti:class='com.welvaren.Allowed'/>"
                + "<serviceTask id='r' activiti:delegateExpression='${activiti_restCallDelegate}'/>"
                + "<serviceTask id='g' activiti:delegateExpression='${activiti_generateDocumentDelegate}'><extensionElements>"
                + "<activiti:field name='templateId' stringValue='999999'/></extensionElements></serviceTask>"
                + "<serviceTask id='x' activiti:class='com.welvaren.runtime.activiti.bean.BoxStepActivityBehavior'/>"), scope,
                ErrorCodes.SERVICE_TASK_MISSING_IMPLEMENTATION, ErrorCodes.SERVICETASK_ONLY_CLASSES, ErrorCodes.SERVICE_TASK_FORBIDDEN_IMPLEMENTATION,
                ErrorCodes.SERVICETASK_NOT_ALLOWED, ErrorCodes.SERVICETASK_NOT_ALLOWED, ErrorCodes.SERVICETASK_NOT_ALLOWED, ErrorCodes.SERVICETASK_NOT_ALLOWED,
                ErrorCodes.REST_CALL_TASK_NOT_COMPLETE, ErrorCodes.GENERATE_DOCUMENT_VARIABLE_MISSING, ErrorCodes.GENERATE_DOCUMENT_TEMPLATE_NOT_FOUND,
                ErrorCodes.BOX_PUBLISH_TASK_NO_ACCOUNT, ErrorCodes.BOX_PUBLISH_TASK_NO_CONTENT);
        // Signals are declared outside the process, so this XML goes through parse rather than
        // model. Both signals named a get the duplicate code, and s2 has an unknown scope.
        assertCodes(new SignalValidator(), on, parse(HEAD + "<signal id='s1' name='a'/><signal id='s2' name='a' activiti:scope='bad'/>"
                + "<process id='p'>" + valid + "</process></definitions>"), scope,
                ErrorCodes.SIGNAL_DUPLICATE_NAME, ErrorCodes.SIGNAL_DUPLICATE_NAME, ErrorCodes.SIGNAL_INVALID_SCOPE);
        // A timer start event is not allowed, and each of the two start events gets the
        // multiple-start code.
        assertCodes(new StartEventValidator(), on, model("<startEvent id='t'><timerEventDefinition><timeCycle>R/PT1H</timeCycle></timerEventDefinition>"
                + "</startEvent><startEvent id='s'/>"), scope, ErrorCodes.STARTEVENT_DEFINITION_NOT_ALLOWED, ErrorCodes.START_EVENT_MULTIPLE_FOUND,
                ErrorCodes.START_EVENT_MULTIPLE_FOUND);
        // A store-entity delegate task with no attribute mapping.
        assertCodes(new StoreEntityTaskValidator(), on, model("<serviceTask id='t' activiti:delegateExpression='${activiti_storeEntityDelegate}'/>"), scope,
                ErrorCodes.ATTRIBUTE_MAPPING_MISSING);
        // An empty sub-process reports that it has no content and that both its start and end
        // events are missing.
        assertCodes(new SubProcessValidator(), on, model("<subProcess id='sp'/>"), scope, ErrorCodes.SUBPROCESS_NO_CONTENT,
                ErrorCodes.SUBPROCESS_DEFINITION_MISSING_START_EVENT, ErrorCodes.SUBPROCESS_DEFINITION_MISSING_END_EVENT);
        // %2$s reuses the second argument, so the assignee expression and the assignee-field
        // element name the same form field.
        String fieldAssignee = "<userTask id='%s' activiti:assignee=\"${taskAssignmentBean.assignTaskToAssignee('%s', execution)}\"><extensionElements>"
                + "<modeler:activiti-idm-assignee-field>%2$s</modeler:activiti-idm-assignee-field></extensionElements></userTask>";
        // a has no assignment at all. The other tasks give three missing-IDM codes and two unknown
        // assignees: ghost is not a known field, and d's assignee id matches no user. d's custom
        // email template lacks both subject and body.
        assertCodes(userTasks, on, model("<userTask id='a'/>" + String.format(fieldAssignee, "b", "amount") + String.format(fieldAssignee, "c", "ghost")
                + "<userTask id='d' activiti:assignee='999999'><extensionElements><modeler:activiti-idm-assignee>true</modeler:activiti-idm-assignee>"
                + "<modeler:email-template email-template-type='custom'/></extensionElements></userTask>"), scope,
                ErrorCodes.USERTASK_NO_ASSIGNMENT, ErrorCodes.USERTASK_NO_IDM_ASSIGNMENT, ErrorCodes.USERTASK_NO_IDM_ASSIGNMENT,
                ErrorCodes.USERTASK_NO_IDM_ASSIGNMENT, ErrorCodes.USERTASK_UNKNOWN_ASSIGNEE, ErrorCodes.USERTASK_UNKNOWN_ASSIGNEE,
                ErrorCodes.EMAIL_TEMPLATE_SUBJECT_MISSING, ErrorCodes.EMAIL_TEMPLATE_BODY_MISSING);
    }

    @Test
    void aModelFromEditorJsonFindsTheElementsOfItsInlinedSubProcess() throws Exception {
        // The scope comes from the root JSON. The model comes from getBpmnModel with rootId, which
        // inlines the referenced sub-process so its elements sit inside the root model.
        ProcessScopeState scope = processScopeService.getBPMNProcessScopeState(rootJson);
        for (EditorValidator validator : Arrays.asList(new SequenceFlowValidator(), new OutgoingAndIncomingFlowValidator(), new SubProcessValidator())) {
            // The flow and sub-process validators report nothing for the inlined model.
            assertThat(codes(validator, settings(true, true), jsonBpmnService.getBpmnModel(rootJson, rootId, 1, new Date(), null, false), scope)).isEmpty();
        }
        // The copy retargets g2. The replaced text matches g2's outgoing entry and its target
        // node, but not shape e2 itself, whose resourceId is followed by more properties.
        Long brokenId = save(modelRepository.findById(subId).get().getModelEditorJson().replace("{\"resourceId\":\"e2\"}", "{\"resourceId\":\"review\"}"));
        // Pointing the root's sub reference at the copy makes the inlined flow end at review, an
        // element outside the sub-process, which produces the target-scope code.
        BpmnModel broken = jsonBpmnService.getBpmnModel(rootJson.replace("\"subprocessreference\":{\"id\":" + subId, "\"subprocessreference\":{\"id\":" + brokenId),
                rootId, 1, new Date(), null, false);
        assertCodes(new SequenceFlowValidator(), settings(true, true), broken, scope, ErrorCodes.SEQ_FLOW_INVALID_TARGET_SCOPE);
    }

    @Test
    void formFieldValidatorsReportDuplicateIdsBrokenReferencesAndBadVisibilityConditions() throws Exception {
        // The scope at review comes after the start form, the sub-process form and the decision
        // table.
        ProcessScopeState scope = processScopeService.getBPMNProcessScopeState(rootJson).newStateFromActivity("review");
        // The list is written with single quotes, which replace turns into double quotes before
        // Jackson reads it.
        List<FormFieldRepresentation> fields = objectMapper.readValue(("[{'id':'name','type':'text'},{'id':'name','type':'text'},"
                + "{'id':'amount','type':'text'},{'id':'r1','type':'readonly','params':{'field':{'id':'ghost'}}},"
                + "{'id':'r2','type':'readonly','params':{'field':{'id':'amount','type':'text'}}},"
                + "{'id':'r3','type':'readonly','params':{'field':{'name':'ghost'}}},{'id':'r4','type':'readonly','params':{'field':{'name':'risk'}}},"
                + "{'id':'v','type':'text','visibilityCondition':{'leftFormFieldId':'missing','operator':'==','rightFormFieldId':'comment_LABEL',"
                + "'nextCondition':{'leftRestResponseId':'risk','rightRestResponseId':'ghost'}}}]").replace('\'', '"'),
                new TypeReference<List<FormFieldRepresentation>>() { });

        // Only the duplicated id name is reported, and only once.
        assertThat(formErrors(new UniqueFieldIdValidator(), fields, null)).containsExactly(tuple("name", "Field id not unique"));
        // Without a scope the reference validator has nothing to check against and reports
        // nothing.
        assertThat(formErrors(new ReferenceFieldValidator(), fields, null)).isEmpty();
        // amount is text here but an integer on the start form; r1 points at a missing field; r2
        // points at amount with the wrong type; r3 names an unknown variable. r4's risk is known
        // at review.
        assertThat(formErrors(new ReferenceFieldValidator(), fields, scope)).containsExactlyInAnyOrder(tuple("amount", "Invalid field type"),
                tuple("r1", "Invalid field reference"), tuple("r2", "Invalid field reference type"), tuple("r3", "Invalid variable reference"));
        // With a scope, v's missing left field, its label field on the right and its rest response
        // ids produce these four messages.
        assertThat(formErrors(new VisibilityValidator(), fields, scope)).containsExactlyInAnyOrder(tuple("v", "Invalid Depends on"),
                tuple("v", "Invalid Visibility condition"), tuple("v", "Invalid Variable field"), tuple("v", "Invalid Visibility condition"));
        // Index 7 is v alone. Without a scope the messages change: Invalid Form field appears in
        // place of Invalid Variable field.
        assertThat(formErrors(new VisibilityValidator(), fields.subList(7, 8), null)).containsExactlyInAnyOrder(tuple("v", "Invalid Depends on"),
                tuple("v", "Invalid Form field"), tuple("v", "Invalid Visibility condition"), tuple("v", "Invalid Visibility condition"));
    }

    @Test
    void scopeOfAnActivityFromJsonAndModelIdsThroughSubProcessesAndOfADeployedProcess() throws Exception {
        // The scope is requested by stored model id and activity id, and is resolved through the
        // model's referenced form, table and sub-process.
        ProcessScopeState review = processScopeService.getProcessScopeState(Collections.singletonList(new ProcessScopeIdentifierRepresentation(rootId, "review")));
        assertThat(review.hasForm(formId) && review.hasFormField("amount") && review.hasFormOutcome(formId, "approve")).isTrue();
        // comment comes from the sub-process's form, so the collapsed reference is followed.
        assertThat(review.hasVariable("risk") && review.hasDecisionTable(tableId) && review.hasFormField("comment")).isTrue();
        // The variable's type is the type of the table output that declared it.
        assertThat(review.retrieveVariable("risk").getProcessVariableType()).isEqualTo("string");
        // The decision activity is mapped to the table's model id.
        assertThat(review.getCurrentDecisionTableActivities()).containsEntry("decide", tableId);
        // A state for an earlier activity sees only what precedes it: at start, its own form's
        // amount, but not the sub-process field, the table or the table's variable.
        ProcessScopeState start = review.newStateFromActivity("start");
        assertThat(start.hasFormField("amount")).isTrue();
        assertThat(start.hasVariable("risk") || start.hasDecisionTable(tableId) || start.hasFormField("comment")).isFalse();
        // Entering the collapsed sub-process and moving to inner keeps the root's start form and
        // adds the inner form. The table comes after the sub-process, so risk is absent.
        ProcessScopeState inner = review.newStateFromActivity("sub").newStateFromCollapsedSubProcessActivity("sub").newStateFromActivity("inner");
        assertThat(inner.hasFormField("comment") && inner.hasFormField("amount")).isTrue();
        assertThat(inner.hasVariable("risk")).isFalse();
        // The scope built straight from the editor JSON gives the same answer for risk at review.
        assertThat(processScopeService.getBPMNProcessScopeState(rootJson).newStateFromActivity("review").hasVariable("risk")).isTrue();
        // One state is returned for each requested identifier.
        assertThat(processScopeService.getProcessScopes(Arrays.asList(new ProcessScopeIdentifierRepresentation(rootId, "sub"),
                new ProcessScopeIdentifierRepresentation(subId, "inner")))).hasSize(2);

        String key = newKey(), tenantId = newKey(), processKey = newKey();
        ObjectNode table = objectMapper.createObjectNode().put("key", key).put("name", "Discount").put("hitIndicator", "FIRST");
        table.putArray("inputExpressions").addObject().put("id", "in1").put("variableId", "total").put("type", "number");
        table.putArray("outputExpressions").addObject().put("id", "out1").put("variableId", "discount").put("type", "string");
        // The single rule gives discount 'gold' when total is greater than 1.
        table.putArray("rules").addObject().put("in1", "> 1").put("out1", "'gold'");
        // The rows are written with plain SQL, so the test chooses the deployment id itself, here
        // taken from System.nanoTime().
        long deploymentId = System.nanoTime();
        // The JSON table is converted to DMN XML and stored as a resource, then registered as a
        // decision-table row under the test tenant, where the runtime scope finds it by key.
        jdbcTemplate.update("INSERT INTO DMN_DEPLOYMENT_RESOURCE (NAME, DEPLOYMENT_ID, RESOURCE_BYTES) VALUES (?, ?, ?)", key + ".dmn", deploymentId,
                new DmnXMLConverter().convertToXML(new DmnJsonConverter().convertToDmn(table, 1L, 1, new Date())));
        jdbcTemplate.update("INSERT INTO DMN_DECISION_TABLE (NAME, DECISION_KEY, VERSION_, DEPLOYMENT_ID, RESOURCE_NAME, TENANT_ID) VALUES (?, ?, ?, ?, ?, ?)",
                "Discount", key, 1, deploymentId, key + ".dmn", tenantId);
        // The generated row id is what the runtime scope reports for the table.
        Long dmnTableId = jdbcTemplate.queryForObject("SELECT ID FROM DMN_DECISION_TABLE WHERE DECISION_KEY = ?", Long.class, key);
        // The process is deployed under the same tenant: calc declares total as an integer
        // execution variable, decide references the table by key, and wait holds the instance.
        repositoryService.createDeployment().tenantId(tenantId).addString(processKey + ".bpmn20.xml", HEAD + "<process id='" + processKey + "'>"
                + "<startEvent id='s'/>" + flow("s", "calc") + "<scriptTask id='calc' scriptFormat='groovy'><extensionElements><modeler:executionvariables"
                + " modeler:processVariableName='total' modeler:processVariableType='integer'/></extensionElements><script>1</script></scriptTask>"
                + flow("calc", "decide") + "<serviceTask id='decide' activiti:delegateExpression='${activiti_executeDecisionDelegate}'><extensionElements>"
                + "<activiti:field name='decisionTableReferenceKey' stringValue='" + key + "'/></extensionElements></serviceTask>" + flow("decide", "wait")
                + "<userTask id='wait'/>" + flow("wait", "e") + "<endEvent id='e'/></process></definitions>").deploy();
        String definitionId = repositoryService.createProcessDefinitionQuery().processDefinitionKey(processKey).singleResult().getId();

        // At wait, the declared variable, the table's output discount and the table row are all
        // visible.
        RuntimeProcessScopeState wait = runtimeProcessScopeService.getProcessScopeState(definitionId, "wait", tenantId);
        assertThat(wait.hasVariable("total") && wait.hasVariable("discount") && wait.hasDecisionTable(dmnTableId)).isTrue();
        // Unlike the editor scope, the runtime scope maps the decision activity to the table key.
        assertThat(wait.getCurrentDecisionTableActivities()).containsEntry("decide", key);
        // total is visible at calc because calc declares it; the decision after calc is not.
        RuntimeProcessScopeState calc = runtimeProcessScopeService.getProcessScopeState(definitionId, "calc", tenantId);
        assertThat(calc.hasVariable("total")).isTrue();
        assertThat(calc.hasVariable("discount") || calc.hasDecisionTable(dmnTableId)).isFalse();
    }

    /**
     * Reads every public field of EditorValidatorNames by reflection. get(null) works only on
     * static fields and the cast needs String values, so each public field must be a static
     * String. Every name maps to the same flag, so these settings switch all validators together.
     */
    private static EditorValidatorSettings settings(boolean enabled, boolean deploymentValidation) throws IllegalAccessException {
        Map<String, Boolean> validators = new HashMap<>();
        for (Field name : EditorValidatorNames.class.getFields()) {
            validators.put((String) name.get(null), enabled);
        }
        EditorValidatorSettings settings = new EditorValidatorSettings();
        settings.setEnabledValidators(validators);
        settings.setDeploymentValidation(deploymentValidation);
        return settings;
    }

    /**
     * Each error becomes its problem code, and warnings get a "warning " prefix. Warnings can
     * therefore be told apart, and they never match the bare codes that assertCodes expects.
     */
    private List<String> codes(EditorValidator validator, EditorValidatorSettings settings, BpmnModel model, ProcessScopeState scope) {
        List<ValidationError> errors = new ArrayList<>();
        validator.validate(model, engineConfiguration.getExpressionManager(), settings, errors, scope);
        return errors.stream().map(error -> (error.isWarning() ? "warning " : "") + error.getProblem()).collect(Collectors.toList());
    }

    /**
     * containsExactlyInAnyOrder counts repeats, so a code listed twice must be reported exactly
     * twice; an empty list asserts that no errors are reported. The validator's class name labels
     * any failure.
     */
    private void assertCodes(EditorValidator validator, EditorValidatorSettings settings, BpmnModel model, ProcessScopeState scope, ErrorCodes... expected) {
        assertThat(codes(validator, settings, model, scope)).as(validator.getClass().getSimpleName())
                .containsExactlyInAnyOrder(Arrays.stream(expected).map(ErrorCodes::getCode).toArray(String[]::new));
    }

    /**
     * A null scope selects the three-argument validate; otherwise the scope-aware overload is
     * called with null as its second argument.
     */
    private static List<org.assertj.core.groups.Tuple> formErrors(FormValidatorImpl validator, List<FormFieldRepresentation> fields, ProcessScopeState scope) {
        List<FormValidationError> errors = new ArrayList<>();
        if (scope == null) {
            validator.validate(fields, new FormValidationConfig(), errors);
        } else {
            validator.validate(fields, null, scope, new FormValidationConfig(), errors);
        }
        return errors.stream().map(error -> tuple(error.getFieldId(), error.getProblem())).collect(Collectors.toList());
    }

    /**
     * Wraps the elements in an executable process p under the header.
     */
    private static BpmnModel model(String elements) {
        return parse(HEAD + "<process id='p' isExecutable='true'>" + elements + "</process></definitions>");
    }

    /**
     * The two false flags turn off schema validation and safe-XML parsing, so deliberately broken
     * snippets still become models.
     */
    private static BpmnModel parse(String xml) {
        return new BpmnXMLConverter().convertToBpmnModel(new StringStreamSource(xml), false, false);
    }

    /**
     * The id is source and target joined by "-"; for example, flow("s", "u") gives s-u.
     */
    private static String flow(String source, String target) {
        return "<sequenceFlow id='" + source + "-" + target + "' sourceRef='" + source + "' targetRef='" + target + "'/>";
    }

    /**
     * Stores raw editor JSON as a model named model and returns the generated id that other shapes
     * reference.
     */
    private Long save(String json) {
        Model model = new Model();
        model.setName("model");
        model.setModelEditorJson(json);
        return modelRepository.save(model).getId();
    }

    /**
     * Every diagram declares the execution variable caseId, of type string, in its process
     * properties.
     */
    private static String diagram(String processId, String... shapes) {
        return "{\"resourceId\":\"canvas\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"" + processId + "\","
                + "\"executionvariables\":[{\"variableName\":\"caseId\",\"variableType\":\"string\"}]},\"childShapes\":[" + String.join(",", shapes) + "]}";
    }

    /**
     * Returns one child shape as JSON text. overrideid equals id, properties is a raw fragment
     * appended only when non-empty, and a target node is added only for a SequenceFlow with
     * exactly one outgoing entry.
     */
    private static String shape(String id, String stencil, String properties, String... outgoing) {
        // x ranges from 0 to 1920 and y from 0 to 1760 in steps of 20, and each box is 10 by 10.
        int x = Math.floorMod(id.hashCode(), 97) * 20, y = Math.floorMod(id.hashCode(), 89) * 20; // apart: the converter draws the flows
        String targets = Arrays.stream(outgoing).map(target -> "{\"resourceId\":\"" + target + "\"}").collect(Collectors.joining(","));
        return "{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"" + stencil + "\"},\"properties\":{\"overrideid\":\"" + id + "\""
                + (properties.isEmpty() ? "" : "," + properties) + "},\"childShapes\":[],\"outgoing\":[" + targets + "],"
                + String.format("\"bounds\":{\"upperLeft\":{\"x\":%d,\"y\":%d},\"lowerRight\":{\"x\":%d,\"y\":%d}},", x, y, x + 10, y + 10) + "\"dockers\":[{\"x\":5,\"y\":5},{\"x\":5,\"y\":5}]"
                + (outgoing.length == 1 && stencil.equals("SequenceFlow") ? ",\"target\":{\"resourceId\":\"" + outgoing[0] + "\"}" : "") + "}";
    }
}
