/*
 * Flags every business rule task in the process when the
 * "validator.editor.bpmn.disable.businessruletask" setting is enabled. Each task gets one issue,
 * reported as an error under deployment validation and as a warning otherwise.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;

import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.BusinessRuleTask;
import org.activiti.bpmn.model.Process;
import org.activiti.engine.impl.el.ExpressionManager;
import org.apache.commons.collections.CollectionUtils;

public class BusinessRuleTaskValidator extends BaseProcessLevelEditorValidator {
    
    @Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings,
            Process process, List<ValidationError> errors) {
        
        // Despite its name, this list holds business rule tasks. When the list is empty or the
        // setting is off, nothing is reported.
        List<BusinessRuleTask> callActivities = process.findFlowElementsOfType(BusinessRuleTask.class);
        if (settings.isValidatorEnabled("validator.editor.bpmn.disable.businessruletask") && CollectionUtils.isNotEmpty(callActivities)) {
            for (BusinessRuleTask callActivity : callActivities) {
                addDeploymentValidationIssue(ErrorCodes.BUSINESSRULETASK_NOT_ALLOWED, errors, settings, process, callActivity, bpmnModel);
            }
        }
    }
}
