/*
 * Validates every boundary event in a process. Each event must have an event definition of a
 * supported kind and an attached element, and cancel events may sit only on transactions. No
 * element may carry more than one cancel or compensate boundary event, or two message boundary
 * events with the same message. Only the first event definition of each event is inspected. Cancel
 * and compensate events are counted per element in one pass and checked after the loop, while
 * message duplicates are found by comparing each message event with every other event.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;
import com.welvaren.service.editor.bpmn.validation.validator.ProcessLevelEditorValidator;

import java.util.HashMap;
import java.util.List;

import org.activiti.bpmn.model.BoundaryEvent;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.CancelEventDefinition;
import org.activiti.bpmn.model.CompensateEventDefinition;
import org.activiti.bpmn.model.ErrorEventDefinition;
import org.activiti.bpmn.model.EventDefinition;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.MessageEventDefinition;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SignalEventDefinition;
import org.activiti.bpmn.model.TimerEventDefinition;
import org.activiti.bpmn.model.Transaction;
import org.activiti.engine.impl.el.ExpressionManager;

public class BoundaryEventValidator extends ProcessLevelEditorValidator {
	
	@Override
	protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings,
	    Process process, List<ValidationError> errors) {
	    
	    List<BoundaryEvent> events = process.findFlowElementsOfType(BoundaryEvent.class);
	    // Both maps are keyed by element id. Cancel counts use the id of the transaction found in
	    // the model, and compensate counts use the boundary event's attachedToRefId.
	    HashMap<String, Integer> cancelBoundaryEventsCounts = new HashMap<String, Integer>();
	    HashMap<String, Integer> compensateBoundaryEventsCounts = new HashMap<String, Integer>();
	    for (int i = 0; i < events.size(); i++) {
	    	BoundaryEvent boundaryEvent = events.get(i);
	    	if (boundaryEvent.getEventDefinitions() == null || boundaryEvent.getEventDefinitions().isEmpty()) {
	    		addError(errors, ErrorCodes.BOUNDARY_EVENT_NO_EVENT_DEFINITION, process, boundaryEvent);
	    	} else {
	    		EventDefinition eventDefinition = boundaryEvent.getEventDefinitions().get(0);
	    		// Timer, error, signal, cancel, message and compensate definitions are accepted.
	    		// Any other kind is an error, and the cancel, compensate and message checks below
	    		// then do nothing for it.
	    		if (!((eventDefinition instanceof TimerEventDefinition) || 
	    				(eventDefinition instanceof ErrorEventDefinition) || 
	    				(eventDefinition instanceof SignalEventDefinition) || 
	    				(eventDefinition instanceof CancelEventDefinition) || 
	    				(eventDefinition instanceof MessageEventDefinition) || 
	    				(eventDefinition instanceof CompensateEventDefinition))) {
	    			
	    	    	addError(errors, ErrorCodes.BOUNDARY_EVENT_INVALID_EVENT_DEFINITION, process, boundaryEvent);
	    		}
	    		
	    		if (eventDefinition instanceof CancelEventDefinition) {
	    			// The lookup spans the whole model. A missing element yields null, which fails
	    			// the instanceof test and is reported the same way as a non-transaction.
	    			FlowElement attachedToFlowElement = bpmnModel.getFlowElement(boundaryEvent.getAttachedToRefId());
	    			if (attachedToFlowElement instanceof Transaction == false) {
	    				addError(errors, ErrorCodes.BOUNDARY_EVENT_CANCEL_ONLY_ON_TRANSACTION, process, boundaryEvent);
	    				
	    			} else {
	    				if (!cancelBoundaryEventsCounts.containsKey(attachedToFlowElement.getId())) {
	    					cancelBoundaryEventsCounts.put(attachedToFlowElement.getId(), 0);
	    				}
	    				cancelBoundaryEventsCounts.put(attachedToFlowElement.getId(), cancelBoundaryEventsCounts.get(attachedToFlowElement.getId()) + 1);
	    			}
	    		
	    		} else if (eventDefinition instanceof CompensateEventDefinition) {
	    			if (!compensateBoundaryEventsCounts.containsKey(boundaryEvent.getAttachedToRefId())) {
	    				compensateBoundaryEventsCounts.put(boundaryEvent.getAttachedToRefId(), 0);
	    			}
	    			compensateBoundaryEventsCounts.put(boundaryEvent.getAttachedToRefId(), compensateBoundaryEventsCounts.get(boundaryEvent.getAttachedToRefId()) + 1);
	    			
	    		} else if (eventDefinition instanceof MessageEventDefinition) {
	    			// Pairwise scan that is quadratic in the number of boundary events. Events
	    			// match on equal attachedToRefId and an equal, non-null messageRef on the
	    			// other event. In a duplicate pair each event gets its own error, and when
	    			// three events share one message each gets two.
	    			for (int j = 0; j < events.size(); j++) {
	    				if (j == i) continue;
	    				
	    				BoundaryEvent otherBoundaryEvent = events.get(j);
	    				if (otherBoundaryEvent.getAttachedToRefId() != null && otherBoundaryEvent.getAttachedToRefId().equals(boundaryEvent.getAttachedToRefId()) && 
	    						otherBoundaryEvent.getEventDefinitions() != null && otherBoundaryEvent.getEventDefinitions().isEmpty() == false) {
	    					
	    					EventDefinition otherEventDefinition = otherBoundaryEvent.getEventDefinitions().get(0);
	    					if (otherEventDefinition instanceof MessageEventDefinition) {
	    						MessageEventDefinition currentMessageEventDefinition = (MessageEventDefinition) eventDefinition;
	    						MessageEventDefinition otherMessageEventDefinition = (MessageEventDefinition) otherEventDefinition;
	    						if (otherMessageEventDefinition.getMessageRef() != null && otherMessageEventDefinition.getMessageRef().equals(currentMessageEventDefinition.getMessageRef())) {
	    							addError(errors, ErrorCodes.MESSAGE_EVENT_MULTIPLE_ON_BOUNDARY_SAME_MESSAGE_ID, process, boundaryEvent);
	    						}
	    					}
	    				}
	    			}
	    		}
	    	}
	    	
	    	// Checked whatever the event definitions are, so one event can receive both a
	    	// definition error and this error.
	    	if (boundaryEvent.getAttachedToRef() == null) {
	    		addError(errors, ErrorCodes.BOUNDARY_EVENT_NO_ATTACHED_REF, process, boundaryEvent);
	    	}
	    }
	    
	    // Two cancel events on transaction T give T a count of 2 and produce one error reported on
	    // T itself. Because these are HashMap key sets, errors for several elements come in no set
	    // order.
	    for (String elementId : cancelBoundaryEventsCounts.keySet()) {
	    	if (cancelBoundaryEventsCounts.get(elementId) > 1) {
	    		addError(errors, ErrorCodes.BOUNDARY_EVENT_MULTIPLE_CANCEL_ON_TRANSACTION, process, bpmnModel.getFlowElement(elementId));
	    	}
	    }
	    for (String elementId : compensateBoundaryEventsCounts.keySet()) {
	    	if (compensateBoundaryEventsCounts.get(elementId) > 1) {
	    		addError(errors, ErrorCodes.COMPENSATE_EVENT_MULTIPLE_ON_BOUNDARY, process, bpmnModel.getFlowElement(elementId));
	    	}
	    }
	}
}
