/*
 * Activity behavior that runs a content action and, when the action reports an authorization
 * failure, turns itself into a user task whose form asks for credentials for the failing account.
 * Subclasses supply the action, the task name, the form name prefix and the authentication field
 * type. On success the execution leaves at once. On failure a task is built, its form is looked up
 * or created per deployment, and the execution waits; trigger then retries the action before
 * moving on.
 */
package com.welvaren.runtime.activiti;

import com.welvaren.domain.runtime.Form;
import com.welvaren.editor.json.converter.user.PublishAsUserElementInfo;
import com.welvaren.model.editor.form.ContainerRepresentation;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.repository.runtime.FormRepository;
import com.welvaren.runtime.activiti.bean.userlookup.UserIdRetrieverSelector;
import com.welvaren.service.runtime.AlfrescoMetadataProcessor;
import com.welvaren.service.runtime.RelatedContentProcessor;
import com.welvaren.service.runtime.RelatedContentService;
import com.welvaren.util.TenantHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.HistoryService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.activiti.engine.repository.ProcessDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for content activity behaviors that fall back to a user task with an
 * authentication form when the action fails on authorization.
 */
public abstract class ContentBaseActivityBehavior extends UserTaskActivityBehavior {

  private static final Logger logger = LoggerFactory.getLogger(ContentBaseActivityBehavior.class);

  protected final FormRepository formRepository;
  protected final RepositoryService repositoryService;
  protected final ObjectMapper objectMapper;
  protected final RelatedContentService relatedContentService;
  protected final RelatedContentProcessor relatedContentProcessor;
  protected final AlfrescoMetadataProcessor alfrescoMetadataProcessor;
  protected final HistoryService historyService;
  protected final UserIdRetrieverSelector userIdRetrieverSelector;

  public ContentBaseActivityBehavior(FormRepository formRepository, RepositoryService repositoryService, ObjectMapper objectMapper,
                                     RelatedContentService relatedContentService, RelatedContentProcessor relatedContentProcessor,
                                     HistoryService historyService, UserIdRetrieverSelector userIdRetrieverSelector,
                                     AlfrescoMetadataProcessor alfrescoMetadataProcessor) {
    // No user task exists at construction; the inherited userTask field is filled in only when an
    // authorization failure occurs.
    super(null);
    this.formRepository = formRepository;
    this.repositoryService = repositoryService;
    this.objectMapper = objectMapper;
    this.relatedContentService = relatedContentService;
    this.relatedContentProcessor = relatedContentProcessor;
    this.historyService = historyService;
    this.userIdRetrieverSelector = userIdRetrieverSelector;
    this.alfrescoMetadataProcessor = alfrescoMetadataProcessor;
  }

  protected abstract void performAction(DelegateExecution execution);

  protected abstract String getTaskName();

  protected abstract String getFormName();

  protected abstract String getAuthenticationFieldType();

  @Override
  public void execute(DelegateExecution execution) {
    // Only ContentTaskAuthorizationException is turned into a task; any other exception from
    // performAction propagates unchanged.
    try {
      performAction(execution);
      super.leave(execution); // execution job succeeded

    } catch (ContentTaskAuthorizationException authorizationException) {

      UserTask userTask = createUserTask(execution, authorizationException.getAccount());
      // This behavior instance and its userTask field may serve several executions of the
      // activity. Setting the field and starting the task happen under one lock so that two
      // concurrent failures cannot start a task with the other account's definition.
      synchronized (this) {
        this.userTask = userTask;
        super.execute(execution); // Authorization error occurred
      }
    }
  }
  
  @Override
  public void trigger(DelegateExecution execution, String signalName, Object signalData) {
    // When the authentication task completes, the action is attempted again before the execution
    // moves on; if it fails, the exception propagates and the task stays open.
    performAction(execution);
    super.trigger(execution, signalName, signalData);
  }

  protected Long getAssigneeId(DelegateExecution execution) {
    // The assignee comes from whichever user id retriever is selected for this execution, using a
    // default publish-as-user element info.
    return userIdRetrieverSelector.selectUserIdRetriever(execution).retrieveUserId(execution, new PublishAsUserElementInfo());
  }

  private UserTask createUserTask(DelegateExecution execution, String account) {

    UserTask userTask = new UserTask();
    // The account is the task definition key that ContentIntegrationService completes the task by.
    userTask.setId(account);
    userTask.setName(getTaskName());
    // A null id becomes the string "null" here.
    userTask.setAssignee(String.valueOf(getAssigneeId(execution)));

    // The deployment id of the process definition is parsed as a Long, and that deployment's forms
    // are searched so a form created by an earlier failure for the same account is reused.
    ProcessDefinition processDefinition = repositoryService.createProcessDefinitionQuery().processDefinitionId(execution.getProcessDefinitionId()).singleResult();

    // First check if form is deployed already
    List<com.welvaren.domain.runtime.Form> forms = formRepository.findByAppDeploymentId(Long.valueOf(processDefinition.getDeploymentId()));
    com.welvaren.domain.runtime.Form exceptionForm = null;

    // There is one form per account and prefix; for example, prefix "auth" and account "acct1"
    // give "auth_acct1". If several forms share the name, the last one in the list is used.
    String formName = getFormName()+"_"+account;

    for (com.welvaren.domain.runtime.Form form : forms) {
      if (form.getName().equals(formName)) {
        exceptionForm = form;
      }
    }

    if (exceptionForm == null) {

      com.welvaren.domain.runtime.Form form = new com.welvaren.domain.runtime.Form();
      form.setName(formName);
      form.setCreated(new Date());
      form.setAppDeploymentId(Long.valueOf(processDefinition.getDeploymentId()));
      // The tenant id is stored only for real tenants; otherwise the form gets no tenant id.
      if (TenantHelper.isRealTenant(processDefinition.getTenantId())) {
        long tenantId = TenantHelper.getTenantDatabaseId(processDefinition.getTenantId()).getId();
        form.setTenantId(tenantId);
      }

      FormDefinitionRepresentation formDefinitionRepresentation = new FormDefinitionRepresentation();
      List<FormFieldRepresentation> fields = new ArrayList<FormFieldRepresentation>();
      formDefinitionRepresentation.setFields(fields);

      // The definition is a single two-column container holding one authentication field,
      // prefilled with the account, in column "1".
      ContainerRepresentation field = new ContainerRepresentation();
      field.setSizeX(2);
      field.setType("container");
      fields.add(field);

      Map<String, List<FormFieldRepresentation>> formFields = field.getFields();

      FormFieldRepresentation accountTypeField = new FormFieldRepresentation();
      accountTypeField.setSizeX(1);
      accountTypeField.setType(getAuthenticationFieldType());
      accountTypeField.setValue(account);

      List<FormFieldRepresentation> leftColumn = formFields.get("1");
      if (leftColumn == null) {
        leftColumn = new ArrayList<FormFieldRepresentation>();
        formFields.put("1", leftColumn);
      }
      leftColumn.add(accountTypeField);

      String formDefinitionRepresentationString = "";
      // If serialization fails, the error is only logged and the form is still saved without a
      // definition.
      try {
        formDefinitionRepresentationString = objectMapper.writeValueAsString(formDefinitionRepresentation);
        form.setDefinition(formDefinitionRepresentationString);
      } catch (JsonProcessingException e) {
        logger.info("Error serializing the form definition: " + e.getMessage());
      }
      exceptionForm = formRepository.save(form);
    }

    // The form key is the saved form's database id as a string, which links the task to the
    // authentication form.
    userTask.setFormKey("" + exceptionForm.getId());
    return userTask;
  }
}
