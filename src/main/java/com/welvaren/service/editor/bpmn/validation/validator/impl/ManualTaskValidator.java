/*
 * When the manual task setting is enabled, adds one deployment issue for each manual task found in
 * the process. When the setting is off, or there are no manual tasks, nothing is added.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;

import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ManualTask;
import org.activiti.bpmn.model.Process;
import org.activiti.engine.impl.el.ExpressionManager;
import org.apache.commons.collections.CollectionUtils;

public class ManualTaskValidator extends BaseProcessLevelEditorValidator {

    @Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings,
                                     Process process, List<ValidationError> errors) {

        List<ManualTask> manualTasks = process.findFlowElementsOfType(ManualTask.class);

        if (settings.isValidatorEnabled("validator.editor.bpmn.disable.manualtask") &&
            CollectionUtils.isNotEmpty(manualTasks)) {
            for (ManualTask manualTask : manualTasks) {
                // Each task is reported separately, so three manual tasks yield three issues; how
                // each issue is recorded depends on addDeploymentValidationIssue and the settings
                // passed in.
                addDeploymentValidationIssue(ErrorCodes.MANUALTASK_NOT_ALLOWED, errors, settings, process, manualTask, bpmnModel);
            }
        }

    }
}
