/*
 * Builds audit reports as PDF for a process instance or a single task from Activiti history. There
 * are two routes. In the first, generateProcessInstanceAuditInfo or generateTaskAuditInfo collects
 * history, forms, comments, the tenant logo and DMN decision audits into an audit info object, and
 * generateAuditPdfBasedOnTemplate fills a Word template with it through the Aspose ReportingEngine
 * and saves the result as PDF. In the second, generateProcessInstanceAuditPdf and
 * generateTaskAuditPdf draw text directly onto one Aspose PDF page, using helpers inherited from
 * AbstractPdfService, and return the bytes. On the template route, a failure with the locale
 * template is retried once with the English default template.
 */
package com.welvaren.service.common;

import com.welvaren.dmn.engine.DmnEngineConfiguration;
import com.welvaren.dmn.engine.domain.entity.DmnDecisionTable;
import com.welvaren.dmn.engine.domain.entity.DmnDeploymentResource;
import com.welvaren.dmn.engine.domain.repository.DmnDecisionTableRepository;
import com.welvaren.dmn.engine.domain.repository.DmnDeploymentResourceRepository;
import com.welvaren.dmn.engine.impl.audit.DecisionExecutionAuditContainer;
import com.welvaren.dmn.engine.impl.audit.ExpressionExecution;
import com.welvaren.dmn.engine.impl.audit.RuleExecutionAuditContainer;
import com.welvaren.dmn.model.DecisionRule;
import com.welvaren.dmn.model.DecisionTable;
import com.welvaren.dmn.model.DmnDefinition;
import com.welvaren.dmn.model.RuleInputClauseContainer;
import com.welvaren.dmn.model.RuleOutputClauseContainer;
import com.welvaren.dmn.xml.converter.DmnXMLConverter;
import com.welvaren.domain.common.ImageUpload;
import com.welvaren.domain.idm.Tenant;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.runtime.Comment;
import com.welvaren.domain.runtime.DecisionAudit;
import com.welvaren.domain.runtime.Form;
import com.welvaren.domain.runtime.SubmittedForm;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.repository.common.ImageUploadRepository;
import com.welvaren.repository.idm.TenantRepository;
import com.welvaren.repository.runtime.DecisionAuditRepository;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.exception.NotPermittedException;
import com.welvaren.service.runtime.CommentService;
import com.welvaren.service.runtime.PermissionService;
import com.welvaren.util.XmlUtil;
import com.aspose.pdf.Page;
import com.aspose.words.Document;
import com.aspose.words.ReportingEngine;
import com.aspose.words.SaveFormat;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.activiti.engine.HistoryService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.history.HistoricData;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.history.ProcessInstanceHistoryLog;
import org.activiti.engine.impl.persistence.entity.HistoricActivityInstanceEntity;
import org.activiti.engine.repository.ProcessDefinition;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AuditLogPdfService extends AbstractPdfService {

	private static final Logger logger = LoggerFactory.getLogger(AuditLogPdfService.class);

	/**
	 * Class path resource used as the logo whenever the audit info has no tenant logo by the time
	 * the template is filled.
	 */
	private static final String DEFAULT_LOGO = "com/welvaren/templates/default-logo.png";

	/**
	 * Fallback template; the locale one is built as prefix + locale + ".docx", so locale "nl"
	 * gives processinstance-auditlog-template_nl.docx.
	 */
	private static final String DEFAULT_PROCESS_INSTANCE_TEMPLATE = "com/welvaren/templates/processinstance/processinstance-auditlog-template_en.docx";
	private static final String PROCESS_INSTANCE_TEMPLATE = "com/welvaren/templates/processinstance/processinstance-auditlog-template_";

	/**
	 * Same naming scheme as the process instance templates; for example, "de" resolves to
	 * usertask-auditlog-template_de.docx.
	 */
	private static final String DEFAULT_TASK_TEMPLATE = "com/welvaren/templates/usertask/usertask-auditlog-template_en.docx";
	private static final String TASK_TEMPLATE = "com/welvaren/templates/usertask/usertask-auditlog-template_";

	@Autowired
	protected PermissionService permissionService;

	@Autowired
	protected HistoryService historyService;

	@Autowired
	protected CommentService commentService;
	
	@Autowired
	protected RepositoryService repositoryService;
	
	@Autowired
	protected TenantRepository tenantRepository;

	@Autowired
	protected ImageUploadRepository imageUploadRepository;

	@Autowired
	protected DecisionAuditRepository decisionAuditRepository;

	/**
	 * Supplies the DMN repositories that getDecisionTable uses to find the deployed decision table
	 * XML.
	 */
	@Autowired
	protected DmnEngineConfiguration engineConfiguration;
	
	/**
	 * Shared mapper that reads form definitions, submitted form values and decision audit trail
	 * JSON.
	 */
	@Autowired
	protected ObjectMapper objectMapper;

	/**
	 * Collects the audit data before the try block, so a failure while collecting propagates to
	 * the caller without any retry. Any exception from the locale template attempt, including a
	 * missing resource or a report build error, is logged, and the same data is then rendered with
	 * the English default template.
	 */
	@Transactional("activitiTransactionManager")
	public void generateProcessInstanceAuditPdfBasedOnTemplate(HistoricProcessInstance historicProcessInstance, User user,
			OutputStream outputStream, String locale) throws Exception {
		ProcessInstanceAuditInfo auditInfo = generateProcessInstanceAuditInfo(historicProcessInstance, user);

		try {
			StringBuffer template = new StringBuffer();
			template.append(PROCESS_INSTANCE_TEMPLATE).append(locale).append(".docx");
			generateAuditPdfBasedOnTemplate(template.toString(), auditInfo, outputStream);
		} catch (Exception e) {
			logger.error("Couldn't find template for current locale: {}", locale, e);
			generateAuditPdfBasedOnTemplate(DEFAULT_PROCESS_INSTANCE_TEMPLATE, auditInfo, outputStream);
		}
	}

	/**
	 * Builds the data model for the process instance template. Order of work: instance header,
	 * tenant logo, an optional start form entry, one numbered entry per history item, and then the
	 * applied rules and calculated values of every decision audit for the instance.
	 */
	@Transactional("activitiTransactionManager")
	public ProcessInstanceAuditInfo generateProcessInstanceAuditInfo(HistoricProcessInstance historicProcessInstance, User user) throws Exception {

		ProcessInstanceHistoryLog processInstanceHistoryLog = getProcessInstanceHistoryLog(historicProcessInstance.getId());
		ProcessDefinition processDefinition = getProcessDefinition(processInstanceHistoryLog);

		ProcessInstanceAuditInfo auditInfo = new ProcessInstanceAuditInfo();
		auditInfo.setProcessInstanceId(historicProcessInstance.getId());
		// A process instance without a name is shown under its process definition's name.
		auditInfo.setProcessInstanceName(historicProcessInstance.getName() != null ? historicProcessInstance.getName() : processDefinition.getName());
		auditInfo.setProcessDefinitionName(processDefinition.getName());
		// The version is turned into text by concatenation; for example, version 3 becomes "3".
		auditInfo.setProcessDefinitionVersion("" + processDefinition.getVersion());

		if (processInstanceHistoryLog.getStartTime() != null) {
			auditInfo.setProcessInstanceStartTime(processInstanceHistoryLog.getStartTime().toString());
		}
		if (processInstanceHistoryLog.getEndTime() != null) {
			auditInfo.setProcessInstanceEndTime(processInstanceHistoryLog.getEndTime().toString());
		}
		if (processInstanceHistoryLog.getDurationInMillis() != null) {
			auditInfo.setProcessInstanceDurationInMillis(processInstanceHistoryLog.getDurationInMillis());
		}

		// The initiator falls back to "System" when the start user id resolves to a null or empty
		// name.
		String userName = userIdToName(processInstanceHistoryLog.getStartUserId());
		auditInfo.setProcessInstanceInitiator(StringUtils.isNotEmpty(userName) ? userName : "System");

		// Every step of the tenant, logo id and image chain may be missing; any gap leaves the
		// logo null, and the default logo is filled in at rendering time.
		if (user.getTenantId() != null) {
			Tenant tenant = tenantRepository.findById(user.getTenantId()).orElse(null);
			if (tenant != null && tenant.getLogoId() != null) {
				ImageUpload imageUpload = imageUploadRepository.findById(tenant.getLogoId()).orElse(null);
				if (imageUpload != null) {
					auditInfo.setLogo(imageUpload.getImage());
				}
			}
		}

		SubmittedForm submittedStartForm = submittedFormRepository.findProcessInstanceStartForm(historicProcessInstance.getId());
		if (submittedStartForm != null) {
			collectStartFormAuditData(historicProcessInstance, auditInfo, submittedStartForm);
		}

		// The log holds both tasks and activities because getProcessInstanceHistoryLog asks for
		// both; other HistoricData kinds are passed over without producing an entry.
		Iterator<HistoricData> it = processInstanceHistoryLog.getHistoricData().iterator();
		HistoricData currentHistoricData = it.hasNext() ? it.next() : null;
		// incrementAndGet runs before each entry is numbered, so the first history entry gets 2
		// when a start form entry was added above, and 1 otherwise.
		AtomicInteger index = new AtomicInteger(submittedStartForm != null ? 1 : 0);
		while (currentHistoricData != null) {
			if (currentHistoricData instanceof HistoricActivityInstanceEntity) {

				HistoricActivityInstanceEntity activity = (HistoricActivityInstanceEntity) currentHistoricData;
				// Activity entries are stamped with their start time, so each activity must have
				// one here.
				auditInfo.addEntry(AuditLogEntry.createActivityEntry(index.incrementAndGet(), activity.getStartTime().toString(), activity.getActivityId(), activity
						.getActivityName(), activity.getActivityType(), activity.getStartTime(), activity.getEndTime(), activity.getDurationInMillis()));

			} else if (currentHistoricData instanceof HistoricTaskInstance) {

				HistoricTaskInstance task = (HistoricTaskInstance) currentHistoricData;

				AuditLogEntry taskEntry;
				// A finished task is logged as completed and stamped with its end time; an open
				// task is logged as created and stamped with its start time.
				if (task.getEndTime() != null) {
					taskEntry = AuditLogEntry.createTaskCompletedEntry(index.incrementAndGet(), task.getEndTime().toString(), task.getName(),
							userIdToName(task.getAssignee()), task.getStartTime(), task.getEndTime(), task.getDurationInMillis());
				} else {
					taskEntry = AuditLogEntry.createTaskCreatedEntry(index.incrementAndGet(), task.getStartTime().toString(), task.getName(),
							userIdToName(task.getAssignee()), task.getStartTime(), task.getEndTime(), task.getDurationInMillis());
				}
				auditInfo.addEntry(taskEntry);

				// When several forms were submitted for a task, only the first one returned is
				// attached to the entry.
				List<SubmittedForm> submittedForms = submittedFormRepository.findByTaskId(task.getId());
				if (submittedForms.size() > 0) {
					SubmittedForm submittedForm = submittedForms.get(0);
					collectFormAuditData(submittedForm, taskEntry);
				}
			}
			currentHistoricData = it.hasNext() ? it.next() : null;
		}

		List<DecisionAudit> decisionAudits = decisionAuditRepository.findByProcessInstanceId(historicProcessInstance.getId());
		for (DecisionAudit audit : decisionAudits) {

			// The rule list is rebuilt from the deployed DMN XML and is matched to the audit's
			// rule executions purely by list position.
			DecisionTable executedDecisionTable = getDecisionTable(audit);
			List<DecisionRule> rules = executedDecisionTable.getRules();

			DecisionExecutionAuditContainer executionAudit = objectMapper.readValue(audit.getAuditTrailJson(), DecisionExecutionAuditContainer.class);

			// One result map per rule execution, in the same order as getRuleExecutions, so
			// position idx in this list belongs to execution idx.
			List<Map<String, Object>> ruleResults = getRuleResultsByConclusionId(executionAudit);

			List<RuleExecutionAuditContainer> ruleExecutions = executionAudit.getRuleExecutions();
			if (ruleExecutions != null && ruleExecutions.size() > 0) {
				for (RuleExecutionAuditContainer execution : ruleExecutions) {
					List<ExpressionExecution> conditionResults = execution.getConditionResults();
					// A rule counts as applied only when its last condition result is TRUE;
					// executions with no condition results are left out.
					if (conditionResults != null && conditionResults.size() > 0 && conditionResults.get(conditionResults.size() - 1).getResult() == Boolean.TRUE) {
						AuditDecisionRuleInfo ruleInfo = new AuditDecisionRuleInfo();
						auditInfo.getDecisionInfo().addAppliedRule(ruleInfo);
						// The title uses the 1-based position; for example, the third execution of
						// decision "Risk" becomes "Rule 3 (Risk)".
						ruleInfo.setTitle("Rule " + (ruleExecutions.indexOf(execution) + 1) + " (" + executionAudit.getDecisionName() + ")");

						int idx = ruleExecutions.indexOf(execution);

						if (rules != null && rules.size() > 0) {
							// The zero-based position of the execution selects the rule in the DMN
							// table, so the table needs at least as many rules as the audit has
							// executions.
							DecisionRule rule = rules.get(idx);
							for (RuleInputClauseContainer inputClauseContainer : rule.getInputEntries()) {
								AuditDecisionExpressionInfo expressionInfo = new AuditDecisionExpressionInfo();
								expressionInfo.setType("CONDITION");
								// Conditions are recorded with the input expression text as the
								// variable and the rule's input entry text as the expression.
								expressionInfo.setVariable(inputClauseContainer.getInputClause().getInputExpression().getText());
								expressionInfo.setExpression(inputClauseContainer.getInputEntry().getText());
								ruleInfo.addExpression(expressionInfo);
							}

							for (RuleOutputClauseContainer outputClauseContainer : rule.getOutputEntries()) {
								AuditDecisionExpressionInfo expressionInfo = new AuditDecisionExpressionInfo();
								expressionInfo.setType("CONCLUSION");
								// A conclusion gets a value only when the audit recorded a result
								// under that output entry's id; otherwise the value stays unset.
								if (ruleResults.get(idx).containsKey(outputClauseContainer.getOutputEntry().getId())) {
									expressionInfo.setValue(ruleResults.get(idx).get(outputClauseContainer.getOutputEntry().getId()));
								}
								expressionInfo.setVariable(outputClauseContainer.getOutputClause().getName());
								expressionInfo.setExpression(outputClauseContainer.getOutputEntry().getText());
								ruleInfo.addExpression(expressionInfo);
							}
						}
					}
				}
			}

			// Each output variable of the decision becomes a calculated value, stored as its
			// toString text, or null when the value is null.
			Map<String, Object> outputVariables = executionAudit.getOutputVariables();
			if (outputVariables != null && outputVariables.size() > 0) {
				for (Map.Entry<String, Object> entry : outputVariables.entrySet()) {
					auditInfo.getDecisionInfo().addCalculatedValue(new AuditCalculatedValue(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null));
				}
			}
		}

		return auditInfo;
	}

	/**
	 * Looks up the decision table by deployment id and decision key, then loads the deployment
	 * resource named by that table and parses it.
	 */
	private DecisionTable getDecisionTable(DecisionAudit decisionAudit) {
		DmnDecisionTableRepository decisionTableRepository = engineConfiguration.getDmnRepositoryManager().getDecisionTableRepository();
		DmnDecisionTable decisionTable = decisionTableRepository.findDecisionTableByDeploymentAndKey(decisionAudit.getDmnDeploymentId(), decisionAudit.getDecisionKey());
		DmnDeploymentResourceRepository deploymentResourceRepository = engineConfiguration.getDmnRepositoryManager().getDeploymentResourceRepository();
		DmnDeploymentResource deploymentResource = deploymentResourceRepository.findResourcesByDeploymentIdAndResourceName(decisionTable.getDeploymentId(),
				decisionTable.getResourceName());

		return getDecisionTableFromDeployemntResource(deploymentResource);
	}

	/**
	 * Parses the DMN XML through XmlUtil's safe input factory and returns the current decision
	 * table, or null after logging when the XML cannot be parsed.
	 */
	private DecisionTable getDecisionTableFromDeployemntResource(DmnDeploymentResource deploymentResource) {
		DecisionTable decisionTable = null;
		try {
			XMLInputFactory xif = XmlUtil.createSafeXmlInputFactory();
			ByteArrayInputStream inputStream = new ByteArrayInputStream(deploymentResource.getResourceBytes());
			XMLStreamReader xtr = xif.createXMLStreamReader(inputStream);
			DmnDefinition dmnDefinition = new DmnXMLConverter().convertToDmnModel(xtr);
			decisionTable = dmnDefinition.getCurrentDecisionTable();

		} catch (XMLStreamException e) {
			logger.error("could not parse dmn xml", e);
		}
		return decisionTable;
	}

	/**
	 * Same flow as the process instance variant: the data is gathered first, then the locale
	 * template is tried, with the English task template as the fallback on any exception.
	 */
	@Transactional("activitiTransactionManager")
	public void generateTaskAuditPdfBasedOnTemplate(HistoricTaskInstance historicTaskInstance, User user, OutputStream outputStream, String locale) throws Exception {
		TaskAuditInfo taskAuditInfo = generateTaskAuditInfo(historicTaskInstance, user);

		try {
			StringBuffer template = new StringBuffer();
			template.append(TASK_TEMPLATE).append(locale).append(".docx");
			generateAuditPdfBasedOnTemplate(template.toString(), taskAuditInfo, outputStream);
		} catch (Exception e) {
			logger.error("Couldn't find template for current locale: {}", locale, e);
			generateAuditPdfBasedOnTemplate(DEFAULT_TASK_TEMPLATE, taskAuditInfo, outputStream);
		}
	}

	/**
	 * Builds the task template model: task identity and times, the assignee's name, the process
	 * definition when the task has one, the tenant logo, the first submitted form and every
	 * comment on the task.
	 */
	@Transactional("activitiTransactionManager")
	public TaskAuditInfo generateTaskAuditInfo(HistoricTaskInstance historicTaskInstance, User user) throws Exception {
		TaskAuditInfo auditInfo = new TaskAuditInfo();
		auditInfo.setTaskId(historicTaskInstance.getId());
		auditInfo.setTaskName(historicTaskInstance.getName());
		auditInfo.setProcessInstanceId(historicTaskInstance.getProcessInstanceId());

		// The start time is always read, so the task must have one; the end time is set only for
		// tasks that have finished.
		auditInfo.setStartTime(historicTaskInstance.getStartTime().toString());
		if (historicTaskInstance.getEndTime() != null) {
			auditInfo.setEndTime(historicTaskInstance.getEndTime().toString());
		}

		auditInfo.setAssignee(userIdToName(historicTaskInstance.getAssignee()));

		if (historicTaskInstance.getProcessDefinitionId() != null) {
			ProcessDefinition processDefinition = repositoryService.getProcessDefinition(historicTaskInstance.getProcessDefinitionId());
			auditInfo.setProcessDefinitionName(processDefinition.getName());
			auditInfo.setProcessDefinitionVersion(processDefinition.getVersion());
		}
		
		if (user.getTenantId() != null) {
			Tenant tenant = tenantRepository.findById(user.getTenantId()).orElse(null);
			if (tenant != null && tenant.getLogoId() != null) {
				ImageUpload imageUpload = imageUploadRepository.findById(tenant.getLogoId()).orElse(null);
				if (imageUpload != null) {
					auditInfo.setLogo(imageUpload.getImage());
				}
			}
		}

		List<SubmittedForm> submittedForms = submittedFormRepository.findByTaskId(historicTaskInstance.getId());
		if (submittedForms.size() > 0) {
			SubmittedForm submittedForm = submittedForms.get(0);
			collectFormAuditData(submittedForm, auditInfo);
		}

		List<Comment> comments = commentService.getCommentsForTask(historicTaskInstance.getId(), false);
		if (!comments.isEmpty()) {
			for (Comment comment : comments) {
				// Each comment is stored with its author's full name and its message, in the order
				// the comment service returns them.
				auditInfo.getComments().add(new TaskAuditInfo.CommentAuditInfo(comment.getCreatedBy().getFullName(), comment.getMessage()));
			}
		}

		return auditInfo;
	}

	/**
	 * Loads the .docx template from the class path, makes sure a logo is present, fills the
	 * template through the ReportingEngine and writes the result to outputStream as PDF.
	 */
	protected void generateAuditPdfBasedOnTemplate(String template, AuditInfo auditInfo, OutputStream outputStream) throws Exception {
		Document doc;
		// The stream is closed as soon as the Document has read it; the template is not needed
		// after that.
		try (InputStream templateStream = getClass().getClassLoader().getResourceAsStream(template)) {
			doc = new Document(templateStream);
		}

		// Sets the default logo on the passed object itself, so it stays set for any later use of
		// the same object, such as the fallback attempt.
		if (auditInfo.getLogo() == null) {
			try (InputStream logoStream = getClass().getClassLoader().getResourceAsStream(DEFAULT_LOGO)) {
				auditInfo.setLogo(IOUtils.toByteArray(logoStream));
			}
		}

		// A static setting, so it applies to every ReportingEngine in the process, not only to
		// this one.
		ReportingEngine.setUseReflectionOptimization(false);
		ReportingEngine engine = new ReportingEngine();
		// Template expressions reach the data object through the name "auditInfo".
		engine.buildReport(doc, auditInfo, "auditInfo");
		doc.save(outputStream, SaveFormat.PDF);
	}

	/**
	 * Creates the start form entry stamped with the instance start time, adds it to the entries
	 * directly, and fills it with the start form's fields and outcome.
	 */
	protected void collectStartFormAuditData(HistoricProcessInstance historicProcessInstance, ProcessInstanceAuditInfo auditInfo, SubmittedForm submittedStartForm)
			throws Exception {
		AuditLogEntry startFormAuditLogEntry = AuditLogEntry.createStartFormEntry(historicProcessInstance.getStartTime().toString());
		auditInfo.getEntries().add(startFormAuditLogEntry);
		collectFormAuditData(submittedStartForm, startFormAuditLogEntry);
	}

	/**
	 * Reads the form definition JSON and the submitted values JSON. Each typed field that is
	 * neither a container nor a group gets a display field, built from its value under "values"
	 * keyed by field id; fields whose display field is null are left out. A top-level "outcome" is
	 * also copied. When no submitted values exist, nothing is added.
	 */
	protected void collectFormAuditData(SubmittedForm submittedStartForm, HasAuditLogFormData formDataContainer) throws Exception {
		Form form = submittedStartForm.getForm();

		FormDefinitionRepresentation formDefinitionRepresentation = null;
		formDefinitionRepresentation = objectMapper.readValue(form.getDefinition(), FormDefinitionRepresentation.class);

		String fieldValues = submittedStartForm.getFieldsValueDefinition();

		JsonNode submittedFormFieldValuesNode = null;
		if (StringUtils.isNotEmpty(fieldValues)) {
			submittedFormFieldValuesNode = objectMapper.readTree(fieldValues);
		}

		// Form data is collected only when the definition has fields and values were submitted;
		// the outcome check below runs independently of this.
		List<FormFieldRepresentation> allFields = formDefinitionRepresentation.listAllFields();
		if (hasFields(allFields) && submittedFormFieldValuesNode != null) {

			JsonNode valuesNode = submittedFormFieldValuesNode.get("values");

			for (FormFieldRepresentation fieldRepresentation : allFields) {
				if (fieldRepresentation.getType() != null && !fieldRepresentation.getType().equals("container") && !fieldRepresentation.getType().equals("group")) {
					DisplayField displayField = createDisplayField(fieldRepresentation, valuesNode.get(fieldRepresentation.getId()));
					if (displayField != null) {
						formDataContainer.getFormData().add(new AuditLogFormData(displayField.getName(), displayField.getId(), displayField.getValuesAsString()));
					}
				}
			}
		}

		// Outcome is recorded only when the submitted JSON has an "outcome" key; without one, the
		// container's selected outcome is left as it was.
		if (submittedFormFieldValuesNode != null && submittedFormFieldValuesNode.has("outcome")) {
			String outcome = submittedFormFieldValuesNode.get("outcome").asText();
			if (outcome != null) {
				formDataContainer.setSelectedOutcome(outcome);
			}
		}
	}

	/**
	 * Draws the process instance audit directly on one PDF page and returns the bytes. The read
	 * permission is checked only when a current user exists; a user without permission gets
	 * NotPermittedException before any history is read.
	 */
	@Transactional("activitiTransactionManager")
	public byte[] generateProcessInstanceAuditPdf(String processInstanceId) {
		User user = SecurityUtils.getCurrentUserObject();
		if (user != null && !permissionService.hasReadPermissionOnProcessInstance(user, processInstanceId)) {
			throw new NotPermittedException("User is not allowed to work with process instance id " + processInstanceId);
		}

		com.aspose.pdf.Document doc = createDocument();
		Page page = addPage(doc);

		ProcessInstanceHistoryLog processInstanceHistoryLog = getProcessInstanceHistoryLog(processInstanceId);
		HistoricProcessInstance historicProcessInstance = getHistoricProcessInstance(processInstanceId);
		ProcessDefinition processDefinition = getProcessDefinition(processInstanceHistoryLog);

		// Class.getResourceAsStream with a leading slash resolves from the class path root; an
		// IOException while reading the logo is swallowed, so the PDF is still produced without
		// it.
		try (InputStream logoStream = getClass().getResourceAsStream("/audit/logo.jpg")) {
			addImage(page, IOUtils.toByteArray(logoStream));
		} catch (IOException e1) {
			// no need to blow things up
		}

		addTitle(page, historicProcessInstance.getName());
		addTitle(page, "Process Details");
		addText(page, "Process Definition: " + processDefinition.getName() + " (version " + processDefinition.getVersion() + ")");
		addText(page, "Process Instance Id: " + historicProcessInstance.getId());
		if (StringUtils.isNotEmpty(historicProcessInstance.getName())) {
			addText(page, "Name: " + historicProcessInstance.getName());
		}
		// The start time is printed unconditionally, so the history log must have one.
		addText(page, "Start time: " + processInstanceHistoryLog.getStartTime().toString());

		String userName = userIdToName(processInstanceHistoryLog.getStartUserId());
		addText(page, "Started by: " + (StringUtils.isNotEmpty(userName) ? userName : "System"));

		addSubTitle(page, "Audit Log");

		// On this route the start form is printed as a table under "Start form" and is not
		// numbered.
		SubmittedForm submittedStartForm = submittedFormRepository.findProcessInstanceStartForm(historicProcessInstance.getId());
		if (submittedStartForm != null) {
			addStrongText(page, "Start form");
			addSubmittedFormTable(page, submittedStartForm);
		}

		Iterator<HistoricData> it = processInstanceHistoryLog.getHistoricData().iterator();
		HistoricData currentHistoricData = it.hasNext() ? it.next() : null;

		// Numbering starts at 1 for the first history item, unlike the template route, which gives
		// number 1 to the start form entry.
		AtomicInteger index = new AtomicInteger(0);

		while (currentHistoricData != null) {

			if (currentHistoricData instanceof HistoricActivityInstanceEntity) {
				handleActivityAuditLogEntry(page, currentHistoricData, index);

			} else if (currentHistoricData instanceof HistoricTaskInstance) {
				handleHistoricTaskAuditLogEntry(page, currentHistoricData, index);
			}

			currentHistoricData = it.hasNext() ? it.next() : null;
		}

		return getData(doc);
	}
	
	/**
	 * Draws a single task audit on one PDF page. The read check is handed to
	 * validateReadPermissionOnTask only when a current user exists.
	 */
	@Transactional("activitiTransactionManager")
	public byte[] generateTaskAuditPdf(String taskId) {
		User user = SecurityUtils.getCurrentUserObject();
	    if (user != null) {
	    	permissionService.validateReadPermissionOnTask(user, taskId);
	    }
	    
		com.aspose.pdf.Document doc = createDocument();
		Page page = addPage(doc);
		
		HistoricTaskInstance historicTaskInstance = historyService.createHistoricTaskInstanceQuery().taskId(taskId).singleResult();
		
		try (InputStream logoStream = getClass().getResourceAsStream("/audit/logo.jpg")) {
			addImage(page, IOUtils.toByteArray(logoStream));
		} catch (IOException e1) {
			// no need to blow things up
		}

		// A task without a name gets the placeholder title "<No Task Name>".
		String name = historicTaskInstance.getName();
		if(name == null) {
			name = "<No Task Name>";
		}
		addTitle(page, name);
		addSubTitle(page, "Task Details");
		addText(page, "Task Id: " + taskId);

		// The process name is printed only when the process instance query returns a result; the
		// first result is used.
		List<HistoricProcessInstance> historicProcessInstances = historyService.createHistoricProcessInstanceQuery()
				.processInstanceId(historicTaskInstance.getProcessInstanceId()).list();
		if (!historicProcessInstances.isEmpty()) {
			HistoricProcessInstance historicProcessInstance = historicProcessInstances.get(0);
			addText(page, "Part of Process: " + historicProcessInstance.getName());
		}
		
		// An assignee that cannot be resolved prints as an empty string here, whereas the history
		// entries use "<unknown user>".
		String assigneeName = userIdToName(historicTaskInstance.getAssignee());
		if(assigneeName == null) {
			assigneeName = "";
		}
		// A finished task shows its completion time and completer; an open task shows only its
		// assignee.
		if (historicTaskInstance.getEndTime() != null) {
			addText(page, "Completed: " + historicTaskInstance.getEndTime());
			addText(page, "Completed by: " + assigneeName);
		}else {
			addText(page, "Assigned to: " + assigneeName);
		}
		
		// Output form data if relevant
		if (historicTaskInstance.getFormKey() != null) {
			List<SubmittedForm> submittedForms = submittedFormRepository.findByTaskId(historicTaskInstance.getId());
			if (submittedForms.size() > 0) {
				SubmittedForm submittedForm = submittedForms.get(0);
				addSubTitle(page, "Task Form");
				addSubmittedFormTable(page, submittedForm);
			}
		}
		
		// Fetch comments
		List<Comment> comments = commentService.getCommentsForTask(taskId, false);
		if(!comments.isEmpty()) {
			addSubTitle(page, "Comments");
			addComments(page, comments);
		}

		
		return getData(doc);
	}

	/**
	 * Writes one numbered activity entry: a heading of index and start time, such as "3. <start
	 * time>", then a sentence. An activity with no name and id "approve" of type "userTask" reads
	 * "Process activity 'approve' of type 'userTask' executed."
	 */
	protected void handleActivityAuditLogEntry(Page page, HistoricData currentHistoricData, AtomicInteger index) {
		HistoricActivityInstanceEntity activityInstance = (HistoricActivityInstanceEntity) currentHistoricData;

		addStrongText(page, index.incrementAndGet() + ". " + activityInstance.getStartTime());

		String activityText = new StringBuilder("Process activity '")
				.append(activityInstance.getActivityName() != null ? activityInstance.getActivityName() : activityInstance.getActivityId()).append("' of type '")
				.append(activityInstance.getActivityType()).append("' executed.").toString();

		addParagraph(page, activityText);
	}

	/**
	 * A task with a form key but no submitted form produces no output and uses no number. A task
	 * with a submitted form gets a heading, a completion sentence and the first form's table. A
	 * task without a form key gets a heading and a completion sentence whether or not it has an
	 * end time.
	 */
	protected void handleHistoricTaskAuditLogEntry(Page page, HistoricData currentHistoricData, AtomicInteger index) {
		HistoricTaskInstance historicTaskInstance = (HistoricTaskInstance) currentHistoricData;
		String assigneeName = userIdToName(historicTaskInstance.getAssignee());
		if (assigneeName == null) {
			assigneeName = "<unknown user>";
		}

		if (historicTaskInstance.getFormKey() != null) {
			List<SubmittedForm> submittedForms = submittedFormRepository.findByTaskId(historicTaskInstance.getId());
			if (submittedForms.size() > 0) {

				addStrongText(page, index.incrementAndGet() + ". " + historicTaskInstance.getStartTime());

				String text = "Task '" + historicTaskInstance.getName() + "' was completed by " + assigneeName + " by submitting following form values:";
				addParagraph(page, text);

				SubmittedForm submittedForm = submittedForms.get(0);
				addSubmittedFormTable(page, submittedForm);
			}
		} else {
			addStrongText(page, index.incrementAndGet() + ". " + historicTaskInstance.getStartTime());
			String text = "Task '" + historicTaskInstance.getName() + "' was completed by " + assigneeName;
			addParagraph(page, text);
		}
	}

	/**
	 * Tasks and activities are both included, so the loops in both report builders see both kinds
	 * of history item.
	 */
	protected ProcessInstanceHistoryLog getProcessInstanceHistoryLog(String processInstanceId) {
		ProcessInstanceHistoryLog processInstanceHistoryLog = historyService.createProcessInstanceHistoryLogQuery(processInstanceId).includeTasks().includeActivities()
				.singleResult();
		return processInstanceHistoryLog;
	}

	protected HistoricProcessInstance getHistoricProcessInstance(String processInstanceId) {
		return historyService.createHistoricProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
	}

	/**
	 * Resolves the definition through the repository service using the definition id stored on the
	 * history log.
	 */
	protected ProcessDefinition getProcessDefinition(ProcessInstanceHistoryLog processInstanceHistoryLog) {
		ProcessDefinition processDefinition = repositoryService.getProcessDefinition(processInstanceHistoryLog.getProcessDefinitionId());
		return processDefinition;
	}

	/**
	 * Returns one map per rule execution, in execution order, from conclusion id to result. If two
	 * conclusions share an id, the later result replaces the earlier one in the map.
	 */
	protected List<Map<String, Object>> getRuleResultsByConclusionId(DecisionExecutionAuditContainer decisionExecutionAuditContainer) {

		List<Map<String, Object>> ruleResults = new ArrayList<Map<String, Object>>();
		for (RuleExecutionAuditContainer executionAuditContainer : decisionExecutionAuditContainer.getRuleExecutions()) {
			Map<String, Object> executionResult = new HashMap<String, Object>();
			for (ExpressionExecution execution : executionAuditContainer.getConclusionResults()) {
				executionResult.put(execution.getId(), execution.getResult());
			}
			ruleResults.add(executionResult);
		}

		return ruleResults;
	}

}
