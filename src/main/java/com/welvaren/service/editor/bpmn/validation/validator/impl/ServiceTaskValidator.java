/*
 * Checks every service task of a BPMN process in the editor and appends the problems it finds to a
 * shared list of ValidationError. The six-argument executeValidation runs the same sequence for
 * each task: structural checks on implementation, type, result variable and web service operation;
 * then the settings switches that forbid whole kinds of task; then one task-specific check, picked
 * by the first converter that recognises the task; and finally multi-instance checks.
 * Task-specific checks either hand the task to a sub-validator injected through a setter or read
 * the task's field extensions directly. The sub-validators and the repository are dereferenced
 * without a null check, so they must be set before a task that needs them is validated.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.editor.constants.StencilConstants;
import com.welvaren.editor.json.converter.AlfrescoActionTaskJsonConverter;
import com.welvaren.editor.json.converter.AlfrescoGetMetadataTaskJsonConverter;
import com.welvaren.editor.json.converter.AlfrescoPublishTaskJsonConverter;
import com.welvaren.editor.json.converter.AlfrescoPutMetadataTaskJsonConverter;
import com.welvaren.editor.json.converter.BoxPublishTaskJsonConverter;
import com.welvaren.editor.json.converter.DecisionTaskJsonConverter;
import com.welvaren.editor.json.converter.GenerateDocumentTaskJsonConverter;
import com.welvaren.editor.json.converter.GoogleDrivePublishTaskJsonConverter;
import com.welvaren.editor.json.converter.RestCallTaskJsonConverter;
import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.repository.runtime.DocumentTemplateRepository;
import com.welvaren.service.api.UserService;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.ClassWhitelistingValidator;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;
import com.welvaren.service.editor.bpmn.validation.validator.impl.alfresco.AlfrescoActionValidator;
import com.welvaren.service.editor.bpmn.validation.validator.impl.alfresco.AlfrescoGetMetadataValidator;
import com.welvaren.service.editor.bpmn.validation.validator.impl.alfresco.AlfrescoPublishTaskValidator;
import com.welvaren.service.editor.bpmn.validation.validator.impl.alfresco.AlfrescoUpdateMetadataValidator;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.ArrayList;
import java.util.List;

import org.activiti.bpmn.converter.util.CommaSplitter;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.Interface;
import org.activiti.bpmn.model.Operation;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.engine.impl.el.ExpressionManager;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ServiceTaskValidator extends ExternalInvocationTaskValidator implements StencilConstants {

  /**
   * Compared against ServiceTask.getType(); executeValidation compares case-sensitively, while
   * verifyType ignores case.
   */
  private static final String CAMEL_TASK = "camel";
  private static final String MULE_TASK = "mule";

  /**
   * The comma-separated values of this field and the next must hold the same number of entries, as
   * checked in validateGenerateDocumentTask.
   */
  private static final String FIELD_ADDITIONAL_DATA_SOURCES = "additionalDataSources";
  private static final String FIELD_ADDITIONAL_DATA_SOURCE_NAMES = "additionalDataSourceNames";

  /**
   * Only read by documentTemplateExists, which turns any failure here into "not found".
   */
  protected DocumentTemplateRepository documentTemplateRepository;
  /**
   * Read by userExists.
   */
  protected UserService userService;
  /**
   * Optional: while null, verifyImplementation skips the class whitelist check entirely.
   */
  protected ClassWhitelistingValidator whitelistingValidator;

  /**
   * Each sub-validator returns its own error list, which the matching validateXxx method appends
   * to the shared list.
   */
  private AlfrescoPublishTaskValidator alfrescoPublishTaskValidator;
  private AlfrescoGetMetadataValidator alfrescoGetMetadataValidator;
  private AlfrescoUpdateMetadataValidator alfrescoUpdateMetadataValidator;
  private AlfrescoActionValidator alfrescoActionValidator;
  private GoogleDrivePublishTaskValidator googleDrivePublishTaskValidator;
  private BoxPublishTaskValidator boxPublishTaskValidator;

  @Override
  protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings, Process process, List<ValidationError> errors, ProcessScopeState processScopeState) {
    // An empty or missing list skips the loop, so a process without service tasks adds no errors
    // here.
    List<ServiceTask> serviceTasks = process.findFlowElementsOfType(ServiceTask.class);
    if (CollectionUtils.isNotEmpty(serviceTasks)) {
      for (ServiceTask serviceTask : serviceTasks) {
        // These stay null unless one of the disable switches below matches this task.
        String errorMessage = null;
        String shortError = null;
        verifyImplementation(process, serviceTask, bpmnModel, settings, errors);
        verifyType(process, serviceTask, errors);
        verifyResultVariableName(process, serviceTask, errors);
        verifyWebservice(bpmnModel, process, serviceTask, errors);

        // The switches are tried in order and only the first match is reported. A camel task with
        // both the camel and the servicetask switches on gets only CAMELTASK_NOT_ALLOWED, even
        // though camel is not an internal type.
        if (settings.isValidatorEnabled("validator.editor.bpmn.disable.cameltask") && CAMEL_TASK.equals(serviceTask.getType())) {
          errorMessage = ErrorCodes.CAMELTASK_NOT_ALLOWED.getMessage();
          shortError = ErrorCodes.CAMELTASK_NOT_ALLOWED.getCode();
        } else if (settings.isValidatorEnabled("validator.editor.bpmn.disable.muletask") && MULE_TASK.equals(serviceTask.getType())) {
          errorMessage = ErrorCodes.MULETASK_NOT_ALLOWED.getMessage();
          shortError = ErrorCodes.MULETASK_NOT_ALLOWED.getCode();
        } else if (settings.isValidatorEnabled("validator.editor.bpmn.disable.mailtask") && "mail".equals(serviceTask.getType())) {
          errorMessage = ErrorCodes.MAILTASK_NOT_ALLOWED.getMessage();
          shortError = ErrorCodes.MAILTASK_NOT_ALLOWED.getCode();
        } else if (settings.isValidatorEnabled("validator.editor.bpmn.disable.servicetask") && !isInternalServiceTask(serviceTask)) {
          errorMessage = ErrorCodes.SERVICETASK_NOT_ALLOWED.getMessage();
          shortError = ErrorCodes.SERVICETASK_NOT_ALLOWED.getCode();
        }

        // Only the first converter that recognises the task decides which specific check runs. A
        // task none of them recognises gets no task-specific check.
        if (AlfrescoPublishTaskJsonConverter.isEqualServiceTaskType(serviceTask)) {
          validateAlfrescoPublishTask(process, errors, serviceTask);
        } else if (BoxPublishTaskJsonConverter.isEqualServiceTaskType(serviceTask)) {
          validateBoxPublishTask(process, errors, serviceTask);
        } else if (GoogleDrivePublishTaskJsonConverter.isEqualServiceTaskType(serviceTask)) {
          validateGoogleDrivePublishTask(process, errors, serviceTask);
        } else if (RestCallTaskJsonConverter.isRestCallTask(serviceTask)) {
          validateRestCallTask(process, errors, serviceTask);
        } else if (AlfrescoActionTaskJsonConverter.isEqualServiceTaskType(serviceTask)) {
          validateAlfrescoActionTask(process, errors, serviceTask);
        } else if (AlfrescoPutMetadataTaskJsonConverter.isAlfrescoPutMetadataServiceTask(serviceTask)) {
          validateAlfrescoPutMetadataTask(process, errors, serviceTask);
        } else if (AlfrescoGetMetadataTaskJsonConverter.isAlfrescoGetMetadataServiceTask(serviceTask)) {
          validateAlfrescoGetMetadataTask(process, errors, serviceTask);
        } else if (DecisionTaskJsonConverter.isExecuteDecisionServiceTask(serviceTask)) {
          validateDecisionTask(process, errors, serviceTask, processScopeState);
        } else if(GenerateDocumentTaskJsonConverter.isGenerateDocumentServiceTask(serviceTask)) {
          validateGenerateDocumentTask(process, errors, serviceTask);
        }

        // Added after the task-specific errors, so in the shared list it follows them.
        if (StringUtils.isNotEmpty(errorMessage)) {
          addDeploymentValidationIssue(errorMessage, shortError, errors, settings, process, serviceTask, bpmnModel);
        }

        validateMultiInstance(serviceTask, settings, errors, process, bpmnModel);
      }
    }
  }

  @Override
  protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings, Process process, List<ValidationError> errors) {

  }

  /**
   * Builds a scope state restricted to this task's id, then checks each mapped input name against
   * it.
   */
  protected void validateVariableMapping(Process process, List<ValidationError> errors, ServiceTask serviceTask, ProcessScopeState processScopeState) {
    List<String> activityIds = new ArrayList<>();
    activityIds.add(serviceTask.getId().toString());
    // Resolves which variables and form fields are visible at this task, using the process-wide
    // scope state.
    ProcessScopeState conditionScopeState = getFilledProcessScopeState(activityIds, processScopeState);

    List<ExtensionElement> variableMappings = serviceTask.getExtensionElements().get("variablesMapping");
    if(variableMappings != null) {
      for(ExtensionElement currentVariableMapping: variableMappings) {
        // Mapping elements without an inProcessVariable child are skipped and never checked.
        if(currentVariableMapping.getChildElements().get("inProcessVariable") != null) {
          List<ExtensionElement> inputNode = currentVariableMapping.getChildElements().get("inProcessVariable");
          List<ExtensionElement> outputNode = currentVariableMapping.getChildElements().get("outProcessVariable");
          String inputMap = null, outputMap = null;

          if(inputNode != null) {
            // Only the text of the first child element is used; further children are ignored.
            inputMap = inputNode.get(0).getElementText();
          }
          if(outputNode != null) {
            outputMap = outputNode.get(0).getElementText();
          }

          String variableToCheck = inputNode != null? inputMap: outputMap;
          // A name passes if it is known either as a process variable or as a form field at this
          // task. A mapping of "amount" with neither yields VARIABLE_MAPPING_INVALID, with
          // "amount" formatted into the message.
          if(variableToCheck != null && !conditionScopeState.hasVariable(variableToCheck) && !conditionScopeState.hasFormField(variableToCheck)) {
            String message = String.format(ErrorCodes.VARIABLE_MAPPING_INVALID.getMessage(), variableToCheck);
            addError(errors, ErrorCodes.VARIABLE_MAPPING_INVALID.getCode(), process, serviceTask, message);
          }
        }
      }
    }
  }

  /**
   * Built-in task kinds that the servicetask disable switch and the only-class limit both let
   * through.
   */
  protected boolean isInternalServiceTask(ServiceTask serviceTask) {
    return "mail".equals(serviceTask.getType()) ||
        AlfrescoPublishTaskJsonConverter.isEqualServiceTaskType(serviceTask) ||
        GoogleDrivePublishTaskJsonConverter.isEqualServiceTaskType(serviceTask) ||
        BoxPublishTaskJsonConverter.isEqualServiceTaskType(serviceTask) ||
        AlfrescoActionTaskJsonConverter.isEqualServiceTaskType(serviceTask) ||
        RestCallTaskJsonConverter.isRestCallTask(serviceTask) ||
        DecisionTaskJsonConverter.isExecuteDecisionServiceTask(serviceTask) ||
        GenerateDocumentTaskJsonConverter.isGenerateDocumentServiceTask(serviceTask);
  }

  /**
   * Pure delegation to the injected sub-validator; this method and its Box and Google Drive
   * counterparts add no checks of their own.
   */
  protected void validateAlfrescoPublishTask(Process process, List<ValidationError> errors, ServiceTask serviceTask) {
    errors.addAll(alfrescoPublishTaskValidator.validate(process, serviceTask));
  }

  protected void validateBoxPublishTask(Process process, List<ValidationError> errors, ServiceTask serviceTask) {
    errors.addAll(boxPublishTaskValidator.validate(process, serviceTask));
  }

  protected void validateGoogleDrivePublishTask(Process process, List<ValidationError> errors, ServiceTask serviceTask) {
    errors.addAll(googleDrivePublishTaskValidator.validate(process, serviceTask));
  }

  /**
   * Checks only that the fields are present, not their values. A task needs httpMethod plus either
   * baseEndpoint or restUrl.
   */
  protected void validateRestCallTask(Process process, List<ValidationError> errors, ServiceTask serviceTask) {
    boolean endpointPresent = false;
    boolean restUrlPresent = false;
    boolean httpMethod = false;

    if (CollectionUtils.isNotEmpty(serviceTask.getFieldExtensions())) {
      for (FieldExtension extension : serviceTask.getFieldExtensions()) {
        if (StringUtils.equals("baseEndpoint", extension.getFieldName())) {
          endpointPresent = true;

        }
        if (StringUtils.equals("restUrl", extension.getFieldName())) {
          restUrlPresent = true;

        }
        if (StringUtils.equals("httpMethod", extension.getFieldName())) {
          httpMethod = true;
        }
      }
    }

    // With restUrl and httpMethod the task passes, but baseEndpoint alone fails. A task with no
    // field extensions leaves all three flags false and also fails.
    if ((!endpointPresent && !restUrlPresent) || !httpMethod) {
      addError(errors, ErrorCodes.REST_CALL_TASK_NOT_COMPLETE, process, serviceTask);
    }
  }

  /**
   * With no field extensions nothing is checked and no error is added. Each field other than
   * decisionTableReferenceKey adds its own DECISION_TASK_NOT_COMPLETE, so two extra fields give
   * two errors.
   */
  protected void validateDecisionTask(Process process, List<ValidationError> errors, ServiceTask serviceTask, ProcessScopeState processScopeState) {
    if (CollectionUtils.isNotEmpty(serviceTask.getFieldExtensions())) {
      for (FieldExtension extension : serviceTask.getFieldExtensions()) {
        if (StringUtils.equals("decisionTableReferenceKey", extension.getFieldName())) {
          // Runs once for every key field found, so a repeated key repeats the mapping errors.
          validateVariableMapping(process, errors, serviceTask, processScopeState);
        } else {
          // Only the key should be here so anything else is wrong
          addError(errors, ErrorCodes.DECISION_TASK_NOT_COMPLETE, process, serviceTask);
        }
      }
    }
  }

  protected void validateGenerateDocumentTask(Process process, List<ValidationError> errors, ServiceTask serviceTask) {
    FieldExtension variableFieldExtension = null;
    FieldExtension templateFieldExtension = null;


    // If a field name repeats, the last occurrence wins, because each match overwrites the earlier
    // one.
    for(FieldExtension fieldExtension: serviceTask.getFieldExtensions()) {
      if(fieldExtension.getFieldName().equals("variableName")) {
        variableFieldExtension = fieldExtension;
      } else if(fieldExtension.getFieldName().equals("templateId")) {
        templateFieldExtension = fieldExtension;
      }
    }

    // Reported when the field is absent or holds an empty string.
    if( (variableFieldExtension == null) || StringUtils.isEmpty(variableFieldExtension.getStringValue()) ) {
      addError(errors, ErrorCodes.GENERATE_DOCUMENT_VARIABLE_MISSING, process, serviceTask);
    }

    // Only a non-empty template id is looked up. An absent or empty id reports TEMPLATE_MISSING
    // instead of TEMPLATE_NOT_FOUND.
    if( (templateFieldExtension != null) && !StringUtils.isEmpty(templateFieldExtension.getStringValue()) ) {
      if(!documentTemplateExists(templateFieldExtension.getStringValue())) {
        addError(errors, ErrorCodes.GENERATE_DOCUMENT_TEMPLATE_NOT_FOUND, process, serviceTask);
      }
    } else {
      addError(errors, ErrorCodes.GENERATE_DOCUMENT_TEMPLATE_MISSING, process, serviceTask);
    }

    // Both lists are empty when their field is absent, so leaving out both fields passes the size
    // check below.
    List<String> additionalDataSourcesExpressionTexts = getFieldExtension(serviceTask, FIELD_ADDITIONAL_DATA_SOURCES);
    List<String> additionalDataSourceNamesExpressionTexts = getFieldExtension(serviceTask, FIELD_ADDITIONAL_DATA_SOURCE_NAMES);

    // Only the counts are compared. "a,b" against "x" gives 2 against 1 and reports
    // DATASOURCES_NOT_MATCH.
    if(additionalDataSourcesExpressionTexts.size() != additionalDataSourceNamesExpressionTexts.size()) {
      addError(errors, ErrorCodes.GENERATE_DOCUMENT_DATASOURCES_NOT_MATCH, process, serviceTask);
    }
  }

  protected void validateAlfrescoGetMetadataTask(Process process, List<ValidationError> errors, ServiceTask serviceTask) {
    errors.addAll(alfrescoGetMetadataValidator.validate(process, serviceTask));
  }

  protected void validateAlfrescoPutMetadataTask(Process process, List<ValidationError> errors, ServiceTask serviceTask) {
    errors.addAll(alfrescoUpdateMetadataValidator.validate(process, serviceTask));
  }

  /**
   * A task counts as missing an implementation only when its implementation type is none of class,
   * delegateExpression, expression or webservice (ignoring case) and it also has no type.
   */
  protected void verifyImplementation(Process process, ServiceTask serviceTask, BpmnModel bpmnModel, EditorValidatorSettings settings, List<ValidationError> errors) {
    if (ImplementationType.IMPLEMENTATION_TYPE_CLASS.equalsIgnoreCase(serviceTask.getImplementationType())==false
        && ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION.equalsIgnoreCase(serviceTask.getImplementationType()) == false
        && ImplementationType.IMPLEMENTATION_TYPE_EXPRESSION.equalsIgnoreCase(serviceTask.getImplementationType()) == false
        && ImplementationType.IMPLEMENTATION_TYPE_WEBSERVICE.equalsIgnoreCase(serviceTask.getImplementationType()) == false
        && StringUtils.isEmpty(serviceTask.getType())) {
      addError(errors, ErrorCodes.SERVICE_TASK_MISSING_IMPLEMENTATION, process, serviceTask);
    } else {
      // Under this switch, any task that is not internal and not class-based is reported. For
      // example, an expression-based task or a camel task gets SERVICETASK_ONLY_CLASSES.
      if (settings.isValidatorEnabled("validator.editor.bpmn.limit.servicetask.only-class")) {
        if (!isInternalServiceTask(serviceTask)
            && !ImplementationType.IMPLEMENTATION_TYPE_CLASS.equalsIgnoreCase(serviceTask.getImplementationType())) {
          addDeploymentValidationIssue(ErrorCodes.SERVICETASK_ONLY_CLASSES, errors, settings, process, serviceTask, bpmnModel);
        }
      }
    }

    // The whitelist is consulted only for class implementations with a non-null class name, and
    // only while a whitelisting validator is set.
    if (whitelistingValidator != null && ImplementationType.IMPLEMENTATION_TYPE_CLASS.equalsIgnoreCase(serviceTask.getImplementationType()) &&
        serviceTask.getImplementation() != null
        && whitelistingValidator.isWhitelisted(serviceTask.getImplementation()) == false) {
      // A class outside the whitelist is accepted only when the task both carries a
      // publish-task-type element and is recognised as an Alfresco, Google Drive or Box publish
      // task.
      if (!isPublishServiceTaskType(serviceTask) || !isKnownPublishServiceTask(serviceTask)) {
        addError(errors, ErrorCodes.SERVICE_TASK_FORBIDDEN_IMPLEMENTATION, process, serviceTask);
      }
    }
  }

  /**
   * True when at least one publish-task-type extension element exists; its content is not
   * inspected.
   */
  protected static boolean isPublishServiceTaskType(ServiceTask serviceTask) {
    List<ExtensionElement> publishTaskElements = serviceTask.getExtensionElements().get("publish-task-type");

    return (publishTaskElements != null && publishTaskElements.size() > 0);
  }

  private static boolean isKnownPublishServiceTask(ServiceTask serviceTask) {
    return AlfrescoPublishTaskJsonConverter.isEqualServiceTaskType(serviceTask) ||
        GoogleDrivePublishTaskJsonConverter.isEqualServiceTaskType(serviceTask) ||
        BoxPublishTaskJsonConverter.isEqualServiceTaskType(serviceTask);
  }

  /**
   * An empty type skips every check here. A non-empty type must be mail, mule, camel or shell,
   * ignoring case, so "Mail" passes here but does not match the exact "mail" used by the disable
   * switch.
   */
  protected void verifyType(Process process, ServiceTask serviceTask, List<ValidationError> errors) {
    if (StringUtils.isNotEmpty(serviceTask.getType())) {
      if (serviceTask.getType().equalsIgnoreCase("mail")==false
          && serviceTask.getType().equalsIgnoreCase(MULE_TASK)==false
          && serviceTask.getType().equalsIgnoreCase(CAMEL_TASK)==false
          && serviceTask.getType().equalsIgnoreCase("shell")==false) {
        addError(errors, ErrorCodes.SERVICE_TASK_INVALID_TYPE, process, serviceTask);
      }

      // Mail and shell tasks also have their field declarations checked; an unknown type is
      // reported above and gets no field checks.
      if (serviceTask.getType().equalsIgnoreCase("mail")) {
        validateFieldDeclarationsForEmail(process, serviceTask, serviceTask.getFieldExtensions(), errors);

      } else if (serviceTask.getType().equalsIgnoreCase("shell")) {
        validateFieldDeclarationsForShell(process, serviceTask, serviceTask.getFieldExtensions(), errors);

      }
    }
  }

  /**
   * A result variable name is rejected for class and delegateExpression implementations. This
   * comparison is case-sensitive, unlike verifyImplementation, and expression-based tasks may set
   * one.
   */
  protected void verifyResultVariableName(Process process, ServiceTask serviceTask, List<ValidationError> errors) {
    if (StringUtils.isNotEmpty(serviceTask.getResultVariableName())
        && (ImplementationType.IMPLEMENTATION_TYPE_CLASS.equals(serviceTask.getImplementationType())
        || ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION.equals(serviceTask.getImplementationType()))) {
      addError(errors, ErrorCodes.SERVICE_TASK_RESULT_VAR_NAME_WITH_DELEGATE, process, serviceTask);
    }
  }

  /**
   * Runs only for webservice tasks that name an operationRef. The reference must equal the id of
   * some operation in any interface of the model.
   */
  protected void verifyWebservice(BpmnModel bpmnModel, Process process, ServiceTask serviceTask, List<ValidationError> errors) {
    if (ImplementationType.IMPLEMENTATION_TYPE_WEBSERVICE.equalsIgnoreCase(serviceTask.getImplementationType())
        && StringUtils.isNotEmpty(serviceTask.getOperationRef())) {

      boolean operationFound = false;
      if (bpmnModel.getInterfaces() != null && !bpmnModel.getInterfaces().isEmpty()) {
        for (Interface bpmnInterface : bpmnModel.getInterfaces()) {
          if (bpmnInterface.getOperations() != null && !bpmnInterface.getOperations().isEmpty()) {
            for (Operation operation : bpmnInterface.getOperations()) {
              // The loops do not stop at the first match; later matches only set the flag to true
              // again.
              if (operation.getId() != null && operation.getId().equals(serviceTask.getOperationRef())) {
                operationFound = true;
              }
            }
          }
        }
      }

      // A model with no interfaces or no operations leaves the flag false and reports the
      // reference as invalid.
      if (!operationFound) {
        addError(errors, ErrorCodes.SERVICE_TASK_WEBSERVICE_INVALID_OPERATION_REF, process, serviceTask);
      }
    }
  }

  protected void validateAlfrescoActionTask(Process process, List<ValidationError> errors, ServiceTask serviceTask) {
    errors.addAll(alfrescoActionValidator.validate(process, serviceTask));
  }

  /**
   * The setters only store the collaborators. Nothing here checks them, so wiring must supply
   * every one that a validated task type will reach.
   */
  public void setDocumentTemplateRepository(DocumentTemplateRepository documentTemplateRepository) {
    this.documentTemplateRepository = documentTemplateRepository;
  }
  public void setUserService(UserService userService) {
    this.userService = userService;
  }

  public void setAlfrescoPublishTaskValidator(AlfrescoPublishTaskValidator alfrescoPublishTaskValidator) {
    this.alfrescoPublishTaskValidator = alfrescoPublishTaskValidator;
  }

  public void setAlfrescoUpdateMetadataValidator(AlfrescoUpdateMetadataValidator alfrescoUpdateMetadataValidator) {
    this.alfrescoUpdateMetadataValidator = alfrescoUpdateMetadataValidator;
  }

  public void setAlfrescoGetMetadataValidator(AlfrescoGetMetadataValidator alfrescoGetMetadataValidator) {
    this.alfrescoGetMetadataValidator = alfrescoGetMetadataValidator;
  }

  public void setAlfrescoActionValidator(AlfrescoActionValidator alfrescoActionValidator) {
    this.alfrescoActionValidator = alfrescoActionValidator;
  }

  public void setGoogleDrivePublishTaskValidator(GoogleDrivePublishTaskValidator googleDrivePublishTaskValidator) {
    this.googleDrivePublishTaskValidator = googleDrivePublishTaskValidator;
  }

  public void setBoxPublishTaskValidator(BoxPublishTaskValidator boxPublishTaskValidator) {
    this.boxPublishTaskValidator = boxPublishTaskValidator;
  }

  /**
   * Parses the id as a Long and asks the repository for it. A non-numeric id such as "abc" makes
   * Long.valueOf throw, and like any repository exception it is swallowed and returns false.
   */
  protected boolean documentTemplateExists(String documentTemplateId) {
    boolean exists = false;

    try {
      exists = documentTemplateRepository.findById(Long.valueOf(documentTemplateId)).isPresent();
    } catch (Exception e) {
      // An invalid id counts as not existing
    }

    return exists;
  }

  /**
   * Same pattern as documentTemplateExists: a parse failure or a service exception yields false,
   * and so does a null user.
   */
  protected boolean userExists(String userId) {
    boolean exists = false;

    try {
      exists = userService.getUser(Long.valueOf(userId)) != null;
    } catch (Exception e) {
      // An invalid id counts as not existing
    }

    return exists;
  }

  /**
   * Passing null switches off the whitelist check in verifyImplementation.
   */
  public void setWhitelistingValidator(ClassWhitelistingValidator whitelistingValidator) {
    this.whitelistingValidator = whitelistingValidator;
  }

  /**
   * Returns the comma-split value of the first field with this name. If there is no such field, it
   * returns a new empty list, so callers can compare sizes without null checks.
   */
  protected List<String> getFieldExtension(final ServiceTask serviceTask, final String fieldName) {
    final List<FieldExtension> fieldExtensions = serviceTask.getFieldExtensions();
    for (FieldExtension fieldExtension : fieldExtensions) {
      if (fieldName.equals(fieldExtension.getFieldName())) {
        // Later fields with the same name are ignored because the method returns on the first
        // match.
        return CommaSplitter.splitCommas(fieldExtension.getStringValue());
      }
    }
    return new ArrayList<>();
  }

}
