/*
 * Applies the shared multi-instance limits to each call activity in the process, so call
 * activities with loop characteristics follow the same cardinality, collection and
 * completion-condition rules.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;

import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.CallActivity;
import org.activiti.bpmn.model.Process;
import org.activiti.engine.impl.el.ExpressionManager;

public class CallActivityValidator extends BaseProcessLevelEditorValidator {

    @Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings,
            Process process, List<ValidationError> errors) {

        List<CallActivity> callActivities = process.findFlowElementsOfType(CallActivity.class);
        for (CallActivity callActivity : callActivities) {
            // Each activity can add up to three issues, and none when the limit setting is
            // disabled.
            validateMultiInstance(callActivity, settings, errors, process, bpmnModel);
        }
    }
}
