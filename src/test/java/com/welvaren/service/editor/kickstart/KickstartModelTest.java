/*
 * Integration tests for the step-model service. JSON step models are saved as Model entities,
 * converted by getBpmnModel into Activiti BPMN, and then inspected, deployed and run on the
 * engine. Other tests check how the service lists the forms, subprocesses and decision tables a
 * model refers to. The last test runs every step validator over a faulty model and a good model
 * and compares "activityId:problem" strings. Before each test a fresh active user is saved and
 * logged in; after each test the security context is cleared. That user is the model creator, task
 * assignee and e-mail recipient.
 */
package com.welvaren.service.editor.kickstart;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.domain.editor.Model;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.idm.UserStatus;
import com.welvaren.domain.runtime.DocumentTemplate;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.kickstart.KickstartModelDefinition;
import com.welvaren.model.editor.validation.StepValidationError;
import com.welvaren.repository.editor.ModelRepository;
import com.welvaren.repository.runtime.DocumentTemplateRepository;
import com.welvaren.service.api.GroupService;
import com.welvaren.service.api.UserService;
import com.welvaren.service.editor.KickstartModelService;
import com.welvaren.service.editor.ProcessScopeService;
import com.welvaren.service.editor.kickstart.validation.StepValidationConfig;
import com.welvaren.service.editor.kickstart.validation.validator.StepValidatorImpl;
import com.welvaren.service.editor.kickstart.validation.validator.impl.AlfrescoActionStepValidator;
import com.welvaren.service.editor.kickstart.validation.validator.impl.AlfrescoMetaDataStepValidator;
import com.welvaren.service.editor.kickstart.validation.validator.impl.AlfrescoPublishStepValidator;
import com.welvaren.service.editor.kickstart.validation.validator.impl.BoxPublishStepValidator;
import com.welvaren.service.editor.kickstart.validation.validator.impl.ChoiceStepValidator;
import com.welvaren.service.editor.kickstart.validation.validator.impl.DecisionStepValidator;
import com.welvaren.service.editor.kickstart.validation.validator.impl.EmailStepValidator;
import com.welvaren.service.editor.kickstart.validation.validator.impl.GenerateDocumentStepValidator;
import com.welvaren.service.editor.kickstart.validation.validator.impl.GoogleDrivePublishStepValidator;
import com.welvaren.service.editor.kickstart.validation.validator.impl.HumanStepValidator;
import com.welvaren.service.editor.kickstart.validation.validator.impl.ModelNameValidator;
import com.welvaren.service.editor.kickstart.validation.validator.impl.RestCallStepValidator;
import com.welvaren.service.editor.kickstart.validation.validator.impl.SubprocessStepValidator;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;
import com.welvaren.service.runtime.EmailTemplateService;
import com.welvaren.stubs.SmtpServerLauncher;
import com.welvaren.util.TenantHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.HistoryService;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;

class KickstartModelTest extends AbstractIntegrationTest {

    @Autowired private KickstartModelService kickstartModelService;
    @Autowired private ProcessScopeService processScopeService;
    @Autowired private ModelRepository modelRepository;
    @Autowired private DocumentTemplateRepository documentTemplateRepository;
    @Autowired private UserService userService;
    @Autowired private GroupService groupService;
    @Autowired private EmailTemplateService emailTemplateService;
    @Autowired private HistoryService historyService;
    @Autowired private SmtpServerLauncher smtpServer;

    /**
     * Replaced before each test by the saved user, whose id is written into step JSON as assignee
     * or recipient.
     */
    private User user;

    @BeforeEach
    void login() {
        user = new User();
        // A random UUID keeps each saved user's e-mail distinct. The mail check later matches this
        // address against the first recipient.
        user.setEmail("kick" + UUID.randomUUID() + "@example.com");
        user.setFirstName("Kim");
        user.setLastName("Step");
        user.setStatus(UserStatus.ACTIVE);
        user = userRepository.save(user);
        login(user);
    }

    @AfterEach
    void logout() {
        SecurityContextHolder.clearContext();
    }

    /** JSON written with single quotes. */
    private static String j(String json) {
        // Every single quote becomes a double quote, so "{'a':1}" turns into {"a":1}. Values
        // written this way cannot contain an apostrophe.
        return json.replace('\'', '"');
    }

    /**
     * Saves the model with the logged-in user as creator and returns the saved entity. Callers
     * need its generated id to refer to it from other models' JSON.
     */
    private Model model(String name, int type, String json, Long referenceId) {
        Model model = new Model();
        model.setName(name);
        model.setModelType(type);
        model.setModelEditorJson(json);
        model.setCreatedBy(user);
        model.setReferenceId(referenceId);
        return modelRepository.save(model);
    }

    private Model form() {
        // One integer field with id "amount". The choice-step conditions and the metadata and
        // action steps below refer to that id.
        return model("Amount form", 2, j("{'fields':[{'id':'amount','name':'Amount','type':'integer'}],'outcomes':[{'name':'Done'}]}"), null);
    }

    private static String name() {
        // Dashes are removed from the UUID, so each call gives a distinct name made only of
        // letters and digits.
        return "Kick" + UUID.randomUUID().toString().replace("-", "");
    }

    @Test
    void humanStepChoiceAndEmailStepRunAlongTheBranchTheVariablesChoose() throws Exception {
        // A human step assigned to the logged-in user, due in 2 days, then a choice: amount > 100
        // leads to the e-mail step "notify", and amount <= 100 leads to the end step "stop".
        String json = j("{'steps':["
                + "{'type':'human-step','id':'review','name':'Review','allowSendEmail':true,"
                + " 'assignment':{'type':'user','assignee':{'id':" + user.getId() + "}},'taskDueDateOption':'static','taskDueDate':{'days':2}},"
                + "{'type':'choice-step','id':'decide','choices':["
                + " {'condition':{'type':'variables','leftRestResponseId':'amount','leftRestResponseType':'integer','operator':'>','rightValue':'100'},"
                + "  'steps':[{'type':'email-step','id':'notify','subject':'Big amount','emailText':'Amount was ${amount}',"
                + "   'recipient':{'type':'user','user':{'id':" + user.getId() + "}}}]},"
                + " {'condition':{'type':'variables','leftRestResponseId':'amount','leftRestResponseType':'integer','operator':'<=','rightValue':'100'},"
                + "  'steps':[{'type':'end-process-step','id':'stop'}]}]}]}");
        // This model is never saved; getBpmnModel is expected to convert it from its JSON alone.
        Model model = new Model();
        model.setName(name());
        model.setModelType(1);
        model.setModelEditorJson(json);

        BpmnModel bpmnModel = kickstartModelService.getBpmnModel(model);
        UserTask review = (UserTask) bpmnModel.getMainProcess().getFlowElement("review");
        // The assignee is the user id as a string, and allowSendEmail becomes an
        // "allow-send-email" extension element with text "true".
        assertThat(review.getAssignee()).isEqualTo(String.valueOf(user.getId()));
        assertThat(review.getExtensionElements().get("allow-send-email").get(0).getElementText()).isEqualTo("true");
        String key = bpmnModel.getMainProcess().getId();
        // deployed in the user's engine tenant, where the e-mail bean finds the user's address
        String tenant = TenantHelper.getTenantIdForUser(user);
        // Activiti parses deployment resources whose names end in .bpmn20.xml as process
        // definitions, so the key gets that suffix.
        repositoryService.createDeployment().tenantId(tenant).addBpmnModel(key + ".bpmn20.xml", bpmnModel).deploy();

        // With amount 500, the condition 500 > 100 selects the notify branch. The choice is only
        // reached after the review task, the first step, is completed.
        ProcessInstance big = runtimeService.startProcessInstanceByKeyAndTenantId(key, Map.of("amount", 500), tenant);
        Task task = taskService.createTaskQuery().processInstanceId(big.getId()).singleResult();
        assertThat(task.getAssignee()).isEqualTo(String.valueOf(user.getId()));
        assertThat(task.getDueDate()).isNotNull();
        taskService.complete(task.getId());

        // With amount 50, 50 <= 100 selects the stop branch once the review task is completed.
        ProcessInstance small = runtimeService.startProcessInstanceByKeyAndTenantId(key, Map.of("amount", 50), tenant);
        taskService.complete(taskService.createTaskQuery().processInstanceId(small.getId()).singleResult().getId());

        assertThat(finishedActivities(big.getId())).contains("notify").doesNotContain("stop");
        assertThat(finishedActivities(small.getId())).contains("stop").doesNotContain("notify");
        // A count of zero for the key shows that both instances ran to completion after their
        // single task.
        assertThat(runtimeService.createProcessInstanceQuery().processDefinitionKey(key).count()).isZero();
        boolean mailed = false;
        // Checks every received message and passes if any one has the subject, is addressed first
        // to the user, and has a body in which ${amount} was replaced by 500.
        for (MimeMessage message : smtpServer.getReceivedMessages()) {
            mailed |= "Big amount".equals(message.getSubject()) && user.getEmail().equals(message.getAllRecipients()[0].toString())
                    && message.getContent().toString().contains("Amount was 500");
        }
        assertThat(mailed).isTrue();
    }

    private List<String> finishedActivities(String processInstanceId) {
        // Reads the ids of finished activities from history, so steps that have already completed
        // still show up.
        return historyService.createHistoricActivityInstanceQuery().processInstanceId(processInstanceId).finished().list()
                .stream().map(a -> a.getActivityId()).collect(Collectors.toList());
    }

    @Test
    void otherStepTypesBecomeTheServiceTasksTheRunTimeSideReads() {
        // A separate step model with a single rest call. The subprocess step below refers to it by
        // id, and its steps are expected to be built inside the SubProcess element.
        Model sub = model("Sub " + name(), 1, j("{'steps':[{'type':'rest-call-step','id':'innerCall','restUrl':'http://localhost/x',"
                + "'requestMappings':[],'responseMappings':[]}]}"), null);
        // The decision step refers to this table by id, while the generated field is expected to
        // hold the table's key, "kickTable", read from the saved JSON.
        Model table = model("Table", 4, j("{'key':'kickTable','inputExpressions':[],'outputExpressions':[],'rules':[]}"), null);
        String json = j("{'steps':["
                + "{'type':'subprocess-step','id':'sub','subProcessDefinition':{'id':" + sub.getId() + "}},"
                + "{'type':'decision-step','id':'decide','decisionTableDefinition':{'id':" + table.getId() + ",'name':'Table'}},"
                + "{'type':'rest-call-step','id':'call','endpoint':{'id':'7'},'httpMethod':'POST','requestMappings':[{'jsonPropertyName':'a',"
                + " 'jsonPropertyType':'string','jsonPropertyValue':'b'}],'responseMappings':[{'jsonPropertyName':'r','processVariableName':'res'}]},"
                + "{'type':'generate-doc-step','id':'doc','template':{'id':3,'name':'Letter'},'variable':'letter','fileName':'letter','outputFormat':'word'},"
                + "{'type':'alfresco-cloud-publish-step','id':'publish','network':'n1','site':{'id':'s1','title':'Site'},'source':'process',"
                + " 'publishAsType':'process_initiator','documentAspects':[{'aspectName':'cm:titled'}]},"
                + "{'type':'box-publish-step','id':'box','path':{'id':'folder1','title':'Folder'}},"
                + "{'type':'google-drive-publish-step','id':'drive','account':{'id':'acc'},'publishAsType':'user','user':'5','path':{'id':'root'}},"
                + "{'type':'get-alfresco-metadata-action-step','id':'getMeta','inputSourceField':{'id':'doc1'},"
                + " 'metaDataColumnDefinitions':[{'propertyType':'cm:title','propertyValueType':'string','processVariable':{'id':'title'}}]},"
                + "{'type':'put-alfresco-metadata-action-step','id':'putMeta','inputSourceField':{'id':'doc1'}},"
                + "{'type':'call-alfresco-action-step','id':'action','actionName':'mail','inputSourceField':{'id':'doc1','name':'Doc','type':'upload'}}]}");
        // Saved, unlike the model in the first test, before conversion.
        Model model = model(name(), 1, json, null);

        BpmnModel bpmnModel = kickstartModelService.getBpmnModel(model);
        org.activiti.bpmn.model.Process process = bpmnModel.getMainProcess();
        SubProcess subProcess = (SubProcess) process.getFlowElement("sub");
        // The inner rest call keeps its step id as the flow element id inside the subprocess and
        // uses the rest-call delegate expression.
        assertThat(((ServiceTask) subProcess.getFlowElement("innerCall")).getImplementation()).isEqualTo("${activiti_restCallDelegate}");
        assertThat(fields(process, "decide")).containsEntry("decisionTableReferenceKey", "kickTable");
        assertThat(((ServiceTask) process.getFlowElement("decide")).getImplementation()).isEqualTo("${activiti_executeDecisionDelegate}");
        // The endpoint id '7' becomes the string field baseEndpoint, next to the HTTP method.
        assertThat(fields(process, "call")).containsEntry("baseEndpoint", "7").containsEntry("httpMethod", "POST");
        // Request mappings are not field extensions. They become "request-mapping" extension
        // elements with one attribute per property in the modeler namespace.
        assertThat(((ServiceTask) process.getFlowElement("call")).getExtensionElements().get("request-mapping").get(0)
                .getAttributeValue("http://welvaren.com/modeler", "jsonPropertyValue")).isEqualTo("b");
        assertThat(((ServiceTask) process.getFlowElement("doc")).getImplementation()).isEqualTo("${activiti_generateDocumentDelegate}");
        assertThat(fields(process, "doc")).containsEntry("templateId", "3").containsEntry("outputFormat", "word").containsEntry("variableName", "letter");
        // The document aspects list is stored back as a compact JSON string in one field.
        assertThat(fields(process, "publish")).containsEntry("network", "n1").containsEntry("site", "s1")
                .containsEntry("documentAspects", "[{\"aspectName\":\"cm:titled\"}]");
        assertThat(fields(process, "box")).containsEntry("path", "folder1");
        // In the Google Drive step, the step's user value '5' becomes the field accountUserId.
        assertThat(fields(process, "drive")).containsEntry("account", "acc").containsEntry("accountUserId", "5");
        assertThat(fields(process, "getMeta")).containsEntry("inputSourceField", "doc1");
        assertThat(((ServiceTask) process.getFlowElement("getMeta")).getExtensionElements().get("metaDataMapping").get(0)
                .getAttributeValue("http://welvaren.com/modeler", "processVariable")).isEqualTo("title");
        assertThat(fields(process, "action")).containsEntry("inputSourceFieldId", "doc1");
        String behaviors = "com.welvaren.runtime.activiti.bean.";
        // These six steps are expected to use a behaviour class named in full, the package prefix
        // plus the class name, as their implementation.
        Map<String, String> classes = Map.of("publish", "AlfrescoPublishActivityBehavior", "box", "BoxStepActivityBehavior",
                "drive", "GoogleDriveStepActivityBehavior", "getMeta", "AlfrescoGetMetadataActivityBehavior",
                "putMeta", "AlfrescoPutMetadataActivityBehavior", "action", "AlfrescoActionActivityBehavior");
        classes.forEach((id, behavior) -> assertThat(((ServiceTask) process.getFlowElement(id)).getImplementation()).isEqualTo(behaviors + behavior));

        String key = process.getId();
        // Deployed with no tenant. Exactly one definition for the key shows that the engine
        // accepted the generated model.
        repositoryService.createDeployment().addBpmnModel(key + ".bpmn20.xml", bpmnModel).deploy();
        assertThat(repositoryService.createProcessDefinitionQuery().processDefinitionKey(key).count()).isEqualTo(1);
    }

    /**
     * Maps each field extension name to its string value, or to its expression when no string
     * value is set. If a name repeats, the last one wins. The element with the given id must be a
     * ServiceTask, or the cast fails.
     */
    private static Map<String, String> fields(org.activiti.bpmn.model.Process process, String id) {
        Map<String, String> fields = new HashMap<>();
        for (FieldExtension field : ((ServiceTask) process.getFlowElement(id)).getFieldExtensions()) {
            fields.put(field.getFieldName(), field.getStringValue() != null ? field.getStringValue() : field.getExpression());
        }
        return fields;
    }

    @Test
    void listsTheFormsSubProcessesAndDecisionTablesOfAStepModel() {
        Model form = form();
        Model sub = model("Sub", 1, j("{'steps':[]}"), null);
        // The same form is used as the start form and again by a human step nested in a choice,
        // yet getForms returns it once. Decision table 42 is never saved, so its listed name
        // "Rates" comes from the step JSON.
        String json = j("{'startForm':{'id':" + form.getId() + "},'steps':["
                + "{'type':'choice-step','id':'c','choices':[{'steps':[{'type':'human-step','id':'h','formDefinition':{'id':" + form.getId() + "}}]}]},"
                + "{'type':'subprocess-step','id':'s','subProcessDefinition':{'id':" + sub.getId() + "}},"
                + "{'type':'decision-step','id':'d','decisionTableDefinition':{'id':42,'name':'Rates'}}]}");
        Model model = model(name(), 1, json, null);

        List<FormDefinitionRepresentation> forms = kickstartModelService.getForms(model, user);
        assertThat(forms).hasSize(1);
        assertThat(forms.get(0).getId()).isEqualTo(form.getId());
        assertThat(forms.get(0).getName()).isEqualTo("Amount form");
        assertThat(forms.get(0).getFields()).extracting("id").containsExactly("amount");
        assertThat(kickstartModelService.getSubProcessDefinitions(model)).extracting("id").containsExactly(sub.getId());
        assertThat(kickstartModelService.getDecisionTableDefinitions(model)).extracting("name").containsExactly("Rates");
    }

    @Test
    void eachStepValidatorReportsFaultyStepsAndPassesGoodOnes() {
        Model form = form();
        // Saved so that the good model's generate-doc step finds a real template. The faulty model
        // uses -7, which has no template, and -5 for the form.
        DocumentTemplate template = new DocumentTemplate();
        template.setName("Letter");
        template = documentTemplateRepository.save(template);

        // Each step id is the prefix of its expected codes. The choice refers to an unknown field
        // "nope", has two branches without conditions and holds only end steps, which yields its
        // three codes.
        String faulty = j("{'startForm':{'id':" + form.getId() + "},'steps':["
                + "{'type':'human-step','id':'h','assignment':{'type':'user'},'taskDueDateOption':'field','formDefinition':{'id':-5},"
                + " 'allowSendEmail':true,'emailTemplateSource':{'type':'custom','templateText':' '}},"
                + "{'type':'email-step','id':'e','recipient':{'type':'user'}},"
                + "{'type':'choice-step','id':'c','choices':[{'condition':{'type':'variables','leftFormFieldId':'nope','operator':'==','rightValue':'x'},"
                + " 'steps':[{'type':'end-process-step','id':'end1'}]},{'steps':[{'type':'end-process-step','id':'end2'}]},"
                + " {'steps':[{'type':'end-process-step','id':'end3'}]}]},"
                + "{'type':'decision-step','id':'d'},{'type':'rest-call-step','id':'r'},{'type':'subprocess-step','id':'s'},"
                + "{'type':'generate-doc-step','id':'g','template':{'id':-7}},"
                + "{'type':'box-publish-step','id':'b','source':'field'},{'type':'google-drive-publish-step','id':'gd','source':'field'},"
                + "{'type':'call-alfresco-action-step','id':'a','publishAsType':'user'},"
                + "{'type':'alfresco-cloud-publish-step','id':'p','publishAsType':'user'},"
                + "{'type':'get-alfresco-metadata-action-step','id':'m1','publishAsType':'user'},"
                + "{'type':'put-alfresco-metadata-action-step','id':'m2','inputSourceField':{'id':'nofield','name':'No field'},"
                + " 'metaDataColumnDefinitions':[{'processVariable':{'id':'novar'}}]}]}");
        // containsExactlyInAnyOrder fails on any extra or missing code. The model name "End" is
        // expected to give the single process-level error "process:model-name".
        assertThat(validate(model("End", 1, faulty, null))).containsExactlyInAnyOrder(
                "h:human-step-no-user-assignee-text", "h:human-step-due-date-no-field-selected-text", "h:human-step-invalid-form-reference-text",
                "h:human-step-no-email-custom-template-body", "h:human-step-no-email-custom-template-subject",
                "e:email-step-no-email-text", "e:email-step-no-user-recipient",
                "c:choice-step-invalid-form-field-reference", "c:choice-step-multiple-empty-conditions", "c:choice-step-only-end-steps",
                "d:decision-step-no-decision-table", "r:rest-call-step-no-destination", "s:subprocess-step-no-process",
                "g:generate-document-step-template-not-found", "g:generate-document-step-no-variable",
                "b:box-publish-step-no-destination", "b:box-publish-step-no-content",
                "gd:google-drive-publish-step-no-destination", "gd:google-drive-publish-step-no-content",
                "a:alfresco-action-step-no-user", "a:alfresco-action-step-no-input-source", "a:alfresco-action-step-no-action-name",
                "p:alfresco-publish-step-no-destination", "p:alfresco-publish-step-no-content", "p:alfresco-publish-step-no-user",
                "m1:get-metadata-step-no-user", "m1:get-metadata-step-no-destination",
                "m2:invalid-variable-mapping", "m2:invalid-source-field", "process:model-name");

        // Each step now has what its faulty version lacked. The choice has one condition and a
        // default branch with a rest call. The decision table id 1 and subprocess id 1 are not
        // created here, yet no error is expected for them.
        String good = j("{'steps':["
                + "{'type':'human-step','id':'h','assignment':{'type':'user','assignee':{'id':" + user.getId() + "}},'formDefinition':{'id':" + form.getId() + "},"
                + " 'allowSendEmail':true,'emailTemplateSource':{'type':'custom','templateText':'Hello','templateSubject':'Hi'}},"
                + "{'type':'email-step','id':'e','emailText':'Hi','recipient':{'type':'users','users':[{'id':" + user.getId() + "}]}},"
                + "{'type':'choice-step','id':'c','choices':[{'condition':{'type':'variables','leftFormFieldId':'amount','operator':'>','rightValue':'1'},"
                + " 'steps':[{'type':'end-process-step','id':'end1'}]},{'isDefault':true,'steps':[{'type':'rest-call-step','id':'r','restUrl':'http://x'}]}]},"
                + "{'type':'decision-step','id':'d','decisionTableDefinition':{'id':1}},{'type':'subprocess-step','id':'s','subProcessDefinition':{'id':1}},"
                + "{'type':'generate-doc-step','id':'g','template':{'id':" + template.getId() + "},'variable':'letter'},"
                + "{'type':'box-publish-step','id':'b','path':{'id':'f'},'source':'process'},"
                + "{'type':'google-drive-publish-step','id':'gd','path':{'id':'f'}},"
                + "{'type':'call-alfresco-action-step','id':'a','publishAsType':'user','user':'5','actionName':'mail','inputSourceField':{'id':'amount'}},"
                + "{'type':'alfresco-cloud-publish-step','id':'p','site':{'id':'s1'},'source':'process'},"
                + "{'type':'get-alfresco-metadata-action-step','id':'m1','inputSourceField':{'id':'amount'}},"
                + "{'type':'put-alfresco-metadata-action-step','id':'m2','inputSourceField':{'id':'amount'},"
                + " 'metaDataColumnDefinitions':[{'formField':{'id':'amount'}}]}]}");
        assertThat(validate(model(name(), 1, good, null))).isEmpty();

        // a choice on a start-form field; a human step that leaves the e-mail flag unset, which counts as allowed
        Model startForm = model(name(), 1, j("{'startForm':{'id':" + form.getId() + "},'steps':["
                + "{'type':'human-step','id':'h','assignment':{'type':'user','assignee':{'id':" + user.getId() + "}}},"
                + "{'type':'choice-step','id':'c','choices':[{'condition':{'type':'variables','leftFormFieldId':'amount','operator':'>','rightValue':'1000'},"
                + " 'steps':[{'type':'end-process-step','id':'end1'}]},{'isDefault':true,'steps':[{'type':'rest-call-step','id':'r','restUrl':'http://x','requestMappings':[],'responseMappings':[]}]}]}]}"), null);
        // The start form supplies "amount", so the choice condition resolves without a human-step
        // form.
        assertThat(validate(startForm)).isEmpty();
        // The human step sets no allowSendEmail, yet conversion still writes "true" to the
        // extension.
        assertThat(((UserTask) kickstartModelService.getBpmnModel(startForm).getMainProcess().getFlowElement("h"))
                .getExtensionElements().get("allow-send-email").get(0).getElementText()).isEqualTo("true");
    }

    private List<String> validate(Model model) {
        // Only the human-step and document validators need services, and these are set through
        // setters because the validators are built by hand here, not injected.
        HumanStepValidator human = new HumanStepValidator();
        human.setUserService(userService);
        human.setGroupService(groupService);
        human.setEmailTemplateService(emailTemplateService);
        GenerateDocumentStepValidator document = new GenerateDocumentStepValidator();
        document.setDocumentTemplateRepository(documentTemplateRepository);
        List<StepValidatorImpl> validators = Arrays.asList(new ModelNameValidator(), new ChoiceStepValidator(), human, new EmailStepValidator(),
                new DecisionStepValidator(), new RestCallStepValidator(), new SubprocessStepValidator(), document, new BoxPublishStepValidator(),
                new GoogleDrivePublishStepValidator(), new AlfrescoActionStepValidator(), new AlfrescoPublishStepValidator(),
                new AlfrescoMetaDataStepValidator());

        // The scope is looked up by model id, so validate must be given a saved model.
        KickstartModelDefinition definition = kickstartModelService.getModelDefinition(model, true);
        ProcessScopeState scope = processScopeService.getProcessScopeState(model.getId());
        List<StepValidationError> errors = new ArrayList<>();
        // Every validator appends to the same error list. Their order only sets the order of the
        // list, which the assertions ignore.
        for (StepValidatorImpl validator : validators) {
            validator.validate(definition, model, scope, new StepValidationConfig(), errors);
        }
        // Joins each error as "activityId:problem", for example
        // "h:human-step-no-user-assignee-text". The model-name error uses the activity id
        // "process".
        return errors.stream().map(e -> e.getActivityId() + ":" + e.getProblem()).collect(Collectors.toList());
    }
}
