/*
 * Checks each intermediate catch event of a process and records an error when it has no event
 * definition, or when its first definition is not a timer, signal or message definition. Only the
 * first definition is inspected, and any further ones are ignored.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;

import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.EventDefinition;
import org.activiti.bpmn.model.IntermediateCatchEvent;
import org.activiti.bpmn.model.MessageEventDefinition;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SignalEventDefinition;
import org.activiti.bpmn.model.TimerEventDefinition;
import org.activiti.engine.impl.el.ExpressionManager;

public class IntermediateCatchEventValidator extends BaseProcessLevelEditorValidator {

    @Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager,
        EditorValidatorSettings settings, Process process, List<ValidationError> errors) {

        // Each catch event is checked on its own and can add at most one error.
        List<IntermediateCatchEvent> intermediateCatchEvents = process.findFlowElementsOfType(IntermediateCatchEvent.class);

        for (IntermediateCatchEvent intermediateCatchEvent : intermediateCatchEvents) {

            // This stays null when the list is empty, which the branch below reports as a missing
            // definition rather than an invalid one.
            EventDefinition eventDefinition = null;
            if (!intermediateCatchEvent.getEventDefinitions().isEmpty()) {
                eventDefinition = intermediateCatchEvent.getEventDefinitions().get(0);
            }

            if (eventDefinition == null) {
                addError(errors, ErrorCodes.INTERMEDIATE_CATCH_EVENT_NO_EVENTDEFINITION, process, intermediateCatchEvent);
            } else if (!(eventDefinition instanceof TimerEventDefinition) &&
                !(eventDefinition instanceof SignalEventDefinition) && !(eventDefinition instanceof MessageEventDefinition)
            ) {
                addError(errors, ErrorCodes.INTERMEDIATE_CATCH_EVENT_INVALID_EVENTDEFINITION, process, intermediateCatchEvent);
            }
        }
    }
}
