/*
 * Walks every throw event in a process and flags each one whose first event definition is neither
 * signal nor compensate. When the intermediate throw event setting is enabled, it also adds a
 * deployment issue for every throw event, so one event can get two entries.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;

import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.CompensateEventDefinition;
import org.activiti.bpmn.model.EventDefinition;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SignalEventDefinition;
import org.activiti.bpmn.model.ThrowEvent;
import org.activiti.engine.impl.el.ExpressionManager;
import org.apache.commons.collections.CollectionUtils;

/**
 * Validates the event definitions of throw events and, when the corresponding validator is enabled,
 * reports intermediate throw events as not allowed.
 */
public class IntermediateThrowEventValidator extends BaseProcessLevelEditorValidator {

    @Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager,
        EditorValidatorSettings settings, Process process, List<ValidationError> errors) {

        List<ThrowEvent> throwEvents = process.findFlowElementsOfType(ThrowEvent.class);
        for (ThrowEvent throwEvent : throwEvents) {
            // A throw event without definitions keeps this null and passes the definition check
            // below, so only a first definition that is present but unsupported is reported.
            EventDefinition eventDefinition = null;
            if (!throwEvent.getEventDefinitions().isEmpty()) {
                eventDefinition = throwEvent.getEventDefinitions().get(0);
            }

            if (eventDefinition != null && !(eventDefinition instanceof SignalEventDefinition) &&
                !(eventDefinition instanceof CompensateEventDefinition)) {
                addError(errors, ErrorCodes.THROW_EVENT_INVALID_EVENTDEFINITION, process, throwEvent);
            }

            // This is evaluated inside the loop for each event, so with the setting on, every
            // throw event gets its own issue whatever its definition; the list cannot be empty
            // while the loop runs.
            if (settings.isValidatorEnabled("validator.editor.bpmn.disable.intermediatethrowevent") &&
                CollectionUtils.isNotEmpty(throwEvents)) {
                addDeploymentValidationIssue(ErrorCodes.INTERMEDIATE_THROW_EVENT_NOT_ALLOWED, errors, settings, process, throwEvent, bpmnModel);
            }
        }
    }
}
