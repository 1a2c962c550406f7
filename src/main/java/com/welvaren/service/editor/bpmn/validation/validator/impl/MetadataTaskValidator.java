/*
 * Validates Alfresco get and put metadata service tasks against the variables and form fields in
 * the process scope. Of the two executeValidation overrides, only the one that receives a
 * ProcessScopeState does any work. For each metadata task it fills a scope state for that task,
 * checks every inputSourceField field and every metaDataMapping extension element, and reports
 * each unknown name with that name formatted into the message. A task with neither kind of input
 * gets a no-content error, whose code depends on whether it is a get or a put task.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.editor.json.converter.AlfrescoGetMetadataTaskJsonConverter;
import com.welvaren.editor.json.converter.AlfrescoPutMetadataTaskJsonConverter;
import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.engine.impl.el.ExpressionManager;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataTaskValidator extends ExternalInvocationTaskValidator {

    private static final Logger log = LoggerFactory.getLogger(MetadataTaskValidator.class);

    /**
     * This is the key of the extension elements that hold the task's list of metadata mappings.
     */
    public static final String META_DATA_MAPPING = "metaDataMapping";

    /**
     * This is the name of the field extension whose string value must name a variable or form
     * field in scope.
     */
    public static final String INPUT_SOURCE_FIELD = "inputSourceField";

    protected ObjectMapper objectMapper = new ObjectMapper();

    @Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings,
                                     Process process, List<ValidationError> errors, ProcessScopeState processScopeState) {

        List<ServiceTask> serviceTasks = process.findFlowElementsOfType(ServiceTask.class);
        if (CollectionUtils.isEmpty(serviceTasks)) {
            return;
        }

        for (ServiceTask serviceTask : serviceTasks) {
            if (isMetadataTask(serviceTask)) {
                validateAlfrescoMetadataTask(process, errors, serviceTask, processScopeState);
            }
        }
    }

    /**
     * This override is empty, so calling the validator through the signature without a scope state
     * reports nothing.
     */
    @Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings,
                                     Process process, List<ValidationError> errors) {
    }

    protected void validateAlfrescoMetadataTask(Process process, List<ValidationError> errors, ServiceTask serviceTask, ProcessScopeState processScopeState) {

        // The scope state is filled for a list holding just this task's id, and every check below
        // uses that state rather than the one passed in.
        List<String> activityIds = new ArrayList<>();
        activityIds.add(serviceTask.getId().toString());
        ProcessScopeState conditionScopeState = getFilledProcessScopeState(activityIds, processScopeState);

        List<FieldExtension> extensionField = serviceTask.getFieldExtensions();

        // Either kind of input sets this, whether or not its check added errors, so a task whose
        // only mapping names an unknown variable gets the mapping error but not the no-content
        // error.
        boolean hasInput = false;
        for (FieldExtension currentExtensionField : extensionField) {
            if (currentExtensionField.getFieldName().equals(INPUT_SOURCE_FIELD)) {
                validateInputSourceField(process, errors, serviceTask, conditionScopeState, currentExtensionField);
                hasInput = true;
            }
        }

        Map<String, List<ExtensionElement>> extensionElements = serviceTask.getExtensionElements();
        if (extensionElements != null && !extensionElements.isEmpty()) {
            List<ExtensionElement> metaDataMapping = extensionElements.get(META_DATA_MAPPING);
            if (metaDataMapping != null && !metaDataMapping.isEmpty()) {
                validateMetadataMapping(process, errors, serviceTask, conditionScopeState, metaDataMapping);
                hasInput = true;
            }
        }

        // Every task reaching this point passed isMetadataTask, so any task that is not a get task
        // is treated as a put task when the error code is chosen.
        boolean isGetMetaData = AlfrescoGetMetadataTaskJsonConverter.isAlfrescoGetMetadataServiceTask(serviceTask);

        if (!hasInput) {
            addError(errors, isGetMetaData ? ErrorCodes.ALFRESCO_GET_METADATA_TASK_NO_CONTENT : ErrorCodes.ALFRESCO_PUT_METADATA_TASK_NO_CONTENT, process, serviceTask);
        }

    }

    protected void validateMetadataMapping(Process process, List<ValidationError> errors, ServiceTask serviceTask, ProcessScopeState conditionScopeState, List<ExtensionElement> metaDataMapping) {
        for (ExtensionElement mapping : metaDataMapping) {
            String processVariable = mapping.getAttributeValue("http://welvaren.com/modeler", "processVariable");
            String formField = mapping.getAttributeValue("http://welvaren.com/modeler", "formField");
            String processVariableName = null;

            // processVariable is assigned last and so wins: formField "amount" with
            // processVariable "total" checks "total". A mapping with neither attribute is skipped.
            if (formField != null) {
                processVariableName = formField;
            }
            if (processVariable != null) {
                processVariableName = processVariable;
            }
            // A name is accepted if the scope knows it either as a variable or as a form field.
            if (processVariableName != null && !conditionScopeState.hasVariable(processVariableName) && !conditionScopeState.hasFormField(processVariableName)) {
                String message = String.format(ErrorCodes.VARIABLE_MAPPING_INVALID.getMessage(), processVariableName);
                addError(errors, ErrorCodes.VARIABLE_MAPPING_INVALID.getCode(), process, serviceTask, message);
            }
        }
    }

    protected void validateInputSourceField(Process process, List<ValidationError> errors, ServiceTask serviceTask, ProcessScopeState conditionScopeState, FieldExtension currentExtensionField) {

        String inputSourceField = currentExtensionField.getStringValue();
        // A null string value skips the check; any other value must exist in scope as a variable
        // or a form field.
        if (inputSourceField != null && !conditionScopeState.hasVariable(inputSourceField) && !conditionScopeState.hasFormField(inputSourceField)) {
            String message = String.format(ErrorCodes.INPUT_SOURCE_FIELD_INVALID.getMessage(), inputSourceField);
            addError(errors, ErrorCodes.INPUT_SOURCE_FIELD_INVALID.getCode(), process, serviceTask, message);
        }
    }

    /**
     * A task counts as a metadata task when either converter recognises it as a put or a get
     * metadata service task.
     */
    protected boolean isMetadataTask(ServiceTask serviceTask) {

        return AlfrescoPutMetadataTaskJsonConverter.isAlfrescoPutMetadataServiceTask(serviceTask) ||
            AlfrescoGetMetadataTaskJsonConverter.isAlfrescoGetMetadataServiceTask(serviceTask);
    }

}
