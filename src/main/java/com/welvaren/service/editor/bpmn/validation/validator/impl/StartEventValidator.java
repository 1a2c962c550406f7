/*
 * Validates start events in three passes over the process. The first pass checks every start
 * event, including those nested in sub processes, against settings flags that can forbid timer,
 * time-cycle, signal, message or error starts, and reports each through
 * addDeploymentValidationIssue. The second pass checks top-level start events for allowed
 * definitions and counts them, leaving out message starts, and flags each one when more than one
 * remains. The third pass requires start events placed directly in event sub processes to carry
 * only error, message or signal definitions.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ErrorEventDefinition;
import org.activiti.bpmn.model.EventDefinition;
import org.activiti.bpmn.model.EventSubProcess;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.MessageEventDefinition;
import org.activiti.bpmn.model.SignalEventDefinition;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.TimerEventDefinition;
import org.activiti.engine.impl.el.ExpressionManager;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Validate start events
 *
 */
public class StartEventValidator extends BaseProcessLevelEditorValidator {

    @Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings, org.activiti.bpmn.model.Process process, List<ValidationError> errors) {

        List<StartEvent> startEvents = process.findFlowElementsOfType(StartEvent.class);

        if (CollectionUtils.isNotEmpty(startEvents)) {
            for (StartEvent startEvent : startEvents) {
                if (CollectionUtils.isNotEmpty(startEvent.getEventDefinitions())) {
                    // Only the first event definition of a start event is examined, here and in
                    // the second pass, and any further definitions are ignored.
                    EventDefinition eventDefinition = startEvent.getEventDefinitions().get(0);
                    if (eventDefinition instanceof TimerEventDefinition) {
                        // The timer flag takes precedence, and when it is on the time-cycle flag
                        // is not consulted, so a timer start yields one
                        // STARTEVENT_DEFINITION_NOT_ALLOWED and never a time-cycle error as well.
                        if (settings.isValidatorEnabled("validator.editor.bpmn.disable.startevent.timer")) {
                            addDeploymentValidationIssue(ErrorCodes.STARTEVENT_DEFINITION_NOT_ALLOWED, errors, settings, process, startEvent, bpmnModel);

                        } else if (settings.isValidatorEnabled("validator.editor.bpmn.disable.startevent.timecycle")) {
                            TimerEventDefinition timerEventDef = (TimerEventDefinition) eventDefinition;
                            // With only the time-cycle flag on, timers given as a date or duration
                            // still pass, and only a non-empty time cycle is reported.
                            if (StringUtils.isNotEmpty(timerEventDef.getTimeCycle())) {
                                addDeploymentValidationIssue(ErrorCodes.STARTEVENT_TIME_CYCLE_NOT_ALLOWED, errors, settings, process, startEvent, bpmnModel);
                            }
                        }

                    } else if (eventDefinition instanceof SignalEventDefinition) {
                        if (settings.isValidatorEnabled("validator.editor.bpmn.disable.startevent.signal")) {
                            addDeploymentValidationIssue(ErrorCodes.STARTEVENT_DEFINITION_NOT_ALLOWED, errors, settings, process, startEvent, bpmnModel);
                        }

                    } else if (eventDefinition instanceof MessageEventDefinition) {
                        if (settings.isValidatorEnabled("validator.editor.bpmn.disable.startevent.message")) {
                            addDeploymentValidationIssue(ErrorCodes.STARTEVENT_DEFINITION_NOT_ALLOWED, errors, settings, process, startEvent, bpmnModel);
                        }

                    } else if (eventDefinition instanceof ErrorEventDefinition) {
                        if (settings.isValidatorEnabled("validator.editor.bpmn.disable.startevent.error")) {
                            addDeploymentValidationIssue(ErrorCodes.STARTEVENT_DEFINITION_NOT_ALLOWED, errors, settings, process, startEvent, bpmnModel);
                        }
                    }
                }
            }
        }

        startEvents = process.findFlowElementsOfType(StartEvent.class, false); // Exclude start events of sub processes
        // Collects top-level start events that are not started by a message, which includes events
        // with no definition and those with a timer or signal.
        List<StartEvent> nonMessageStartEvents = new ArrayList<>();
        for (StartEvent startEvent : startEvents) {
            if (startEvent.getEventDefinitions() == null || startEvent.getEventDefinitions().isEmpty()) {
                nonMessageStartEvents.add(startEvent);

            } else {
                EventDefinition eventDefinition = startEvent.getEventDefinitions().get(0);

                if (!(eventDefinition instanceof MessageEventDefinition)) {
                    nonMessageStartEvents.add(startEvent);

                    // Error and other definitions at the top level are invalid, but they are still
                    // counted as non-message starts, so they can also trigger the multiple-starts
                    // error below.
                    if (!(eventDefinition instanceof TimerEventDefinition) &&
                            !(eventDefinition instanceof SignalEventDefinition)) {

                        addError(errors, ErrorCodes.START_EVENT_INVALID_EVENT_DEFINITION, process, startEvent);
                    }
                }
            }
        }

        // Example: a plain start event plus a timer start event gives two
        // START_EVENT_MULTIPLE_FOUND errors, one per event, while a single plain start beside any
        // number of message starts gives none.
        if (nonMessageStartEvents.size() > 1) {
            for (StartEvent startEvent : nonMessageStartEvents) {
                addError(errors, ErrorCodes.START_EVENT_MULTIPLE_FOUND, process, startEvent);
            }
        }

        // The lookup reaches event sub processes nested at any depth, but only their direct flow
        // elements are inspected below.
        List<EventSubProcess> subProcesses = process.findFlowElementsOfType(EventSubProcess.class);
        if (CollectionUtils.isNotEmpty(subProcesses)) {
            for (EventSubProcess subProcess : subProcesses) {
                Collection<FlowElement> flowElements = subProcess.getFlowElements();
                for (FlowElement flowElement : flowElements) {
                    boolean hasError = false;
                    if (flowElement instanceof StartEvent) {
                        List<EventDefinition> eventDefinitions = ((StartEvent) flowElement).getEventDefinitions();
                        if (CollectionUtils.isEmpty(eventDefinitions)) {
                            hasError = true;

                        } else {
                            // Unlike the earlier passes, this loop checks every definition, and
                            // the break stops at the first offender so each start event is
                            // reported at most once. A start event with no definitions is also an
                            // error, and flow elements that are not start events are never
                            // flagged.
                            for (EventDefinition eventDefinition : eventDefinitions) {
                                if (!(eventDefinition instanceof ErrorEventDefinition) &&
                                        !(eventDefinition instanceof MessageEventDefinition) &&
                                        !(eventDefinition instanceof SignalEventDefinition)) {

                                    hasError = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (hasError) {
                        addError(errors, ErrorCodes.EVENT_SUBPROCESS_INVALID_START_EVENT_DEFINITION, process, flowElement);
                    }
                }
            }
        }
    }
}
