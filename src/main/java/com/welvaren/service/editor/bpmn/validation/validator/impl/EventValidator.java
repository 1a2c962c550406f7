/*
 * Inspects every event in the process and checks each of its event definitions according to its
 * kind. Message and signal definitions must name a reference that exists in the model, and timer
 * definitions need at least one of date, cycle or duration. Compensation definitions may omit an
 * activity reference, but a given one must resolve to an element. executeValidation dispatches to
 * one handler per kind; each handler casts the definition and appends at most one error, tied to
 * the process and the event. Definitions of any other kind pass without checks.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;

import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.CompensateEventDefinition;
import org.activiti.bpmn.model.Event;
import org.activiti.bpmn.model.EventDefinition;
import org.activiti.bpmn.model.MessageEventDefinition;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SignalEventDefinition;
import org.activiti.bpmn.model.TimerEventDefinition;
import org.activiti.engine.impl.el.ExpressionManager;
import org.apache.commons.lang3.StringUtils;

/**
 * Validates general correctness for the different BPMN 2.0 event definitions.
 * 
 */
public class EventValidator extends BaseProcessLevelEditorValidator {

    @Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, 
            EditorValidatorSettings editorValidatorSettings, Process process, List<ValidationError> errors) {
        
        List<Event> events = process.findFlowElementsOfType(Event.class);
        
        for (Event event : events) {
            // Events whose definition list is null are skipped; an empty list simply gives no
            // iterations.
            if (event.getEventDefinitions() != null) {
                
                for (EventDefinition eventDefinition : event.getEventDefinitions()) {
                    
                    // Each branch hands the definition to the handler whose cast matches the
                    // instanceof test just made, so the casts inside the handlers cannot fail.
                    if (eventDefinition instanceof MessageEventDefinition) {
                        handleMessageEventDefinition(bpmnModel, process, event, eventDefinition, errors);
                    
                    } else if (eventDefinition instanceof SignalEventDefinition) {
                        handleSignalEventDefinition(bpmnModel, process, event, eventDefinition, errors);
                        
                    } else if (eventDefinition instanceof TimerEventDefinition) {
                        handleTimerEventDefinition(process, event, eventDefinition, errors);
                        
                    } else if (eventDefinition instanceof CompensateEventDefinition) {
                        handleCompensationEventDefinition(bpmnModel, process, event, eventDefinition, errors);
                    } 
                }
                
            }
        }
    }
    
    protected void handleMessageEventDefinition(BpmnModel bpmnModel, Process process, Event event, EventDefinition eventDefinition, 
            List<ValidationError> errors) {
        
        MessageEventDefinition messageEventDefinition = (MessageEventDefinition) eventDefinition;
        
        // A null or empty reference and a reference unknown to the model give different error
        // codes. The model lookup only runs when a reference is present.
        if (StringUtils.isEmpty(messageEventDefinition.getMessageRef())) {
            addError(errors, ErrorCodes.MESSAGE_EVENT_MISSING_MESSAGE_REF, process, event);
            
        } else if (!bpmnModel.containsMessageId(messageEventDefinition.getMessageRef())) {
            addError(errors, ErrorCodes.MESSAGE_EVENT_INVALID_MESSAGE_REF, process, event);
        
        }
        
    }
    
    protected void handleSignalEventDefinition(BpmnModel bpmnModel, Process process, Event event, EventDefinition eventDefinition, 
            List<ValidationError> errors) {
        
        SignalEventDefinition signalEventDefinition = (SignalEventDefinition) eventDefinition;
        
        // Same two-step check as for messages, this time against the model's signal ids.
        if (StringUtils.isEmpty(signalEventDefinition.getSignalRef())) {
            addError(errors, ErrorCodes.SIGNAL_EVENT_MISSING_SIGNAL_REF, process, event);
            
        } else if (!bpmnModel.containsSignalId(signalEventDefinition.getSignalRef())) {
            addError(errors, ErrorCodes.SIGNAL_EVENT_INVALID_SIGNAL_REF, process, event);
        
        }
        
    }
    
    /**
     * Reports one error only when all three timer settings are null or empty. Any single filled
     * setting is enough, and none of their contents are parsed here.
     */
    protected void handleTimerEventDefinition(Process process, Event event, EventDefinition eventDefinition, List<ValidationError> errors) {
        
        TimerEventDefinition timerEventDefinition = (TimerEventDefinition) eventDefinition;
        
        if (StringUtils.isEmpty(timerEventDefinition.getTimeDate()) 
                && StringUtils.isEmpty(timerEventDefinition.getTimeCycle()) 
                && StringUtils.isEmpty(timerEventDefinition.getTimeDuration())) {  
            
            addError(errors, ErrorCodes.EVENT_TIMER_MISSING_CONFIGURATION, process, event);
        }
        
    }
    
    protected void handleCompensationEventDefinition(BpmnModel bpmnModel, Process process, Event event, EventDefinition eventDefinition, 
            List<ValidationError> errors) {
    
        CompensateEventDefinition compensateEventDefinition = (CompensateEventDefinition) eventDefinition;
        // An absent activity reference is allowed. A present one is looked up with the search
        // extended into subprocesses, and only a failed lookup is an error.
        if (StringUtils.isNotEmpty(compensateEventDefinition.getActivityRef()) &&
                process.getFlowElement(compensateEventDefinition.getActivityRef(), true) == null) {
            
            addError(errors, ErrorCodes.COMPENSATE_EVENT_INVALID_ACTIVITY_REF, process, event);
        }
    
    }

}
