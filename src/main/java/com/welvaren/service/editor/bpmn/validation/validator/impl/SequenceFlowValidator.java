/*
 * Checks every sequence flow of a process against the scope state passed in, adding errors to the
 * shared list rather than throwing. For each flow it checks that source and target resolve and sit
 * in the same container. It then validates any condition definitions attached to the flow against
 * a scope state built from the flow's parent activity ids. Last, it flags a repeated
 * source-to-target pair unless the source is an exclusive or inclusive gateway. All checks on one
 * flow run in that order, and a failure in one does not stop the others.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExclusiveGateway;
import org.activiti.bpmn.model.ExtensionAttribute;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowElementsContainer;
import org.activiti.bpmn.model.InclusiveGateway;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.engine.impl.el.ExpressionManager;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Only the overload that receives a ProcessScopeState reports anything; per-condition checks live
 * in validateFlowCondition, which reads condition attributes through getString.
 */
public class SequenceFlowValidator extends BaseProcessLevelEditorValidator {
    
    /**
     * Leaves errors untouched, so calling code that lacks a scope state gets no sequence flow
     * errors at all.
     */
    @Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings, 
		    org.activiti.bpmn.model.Process process, List<ValidationError> errors) {
		// Default validation is without scope
	}
	
	@Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings, 
	                                 org.activiti.bpmn.model.Process process, List<ValidationError> errors, ProcessScopeState processScopeState) {
	    
	    List<SequenceFlow> sequenceFlows = process.findFlowElementsOfType(SequenceFlow.class);
	    // Holds "sourceRef_targetRef" keys of the flows already seen in this process, e.g. source
	    // "t1" and target "t2" give "t1_t2"; it lives for one call, so duplicates are only
	    // detected within a single process.
	    Set<String> directConnections = new HashSet<>();
	    for (SequenceFlow flow : sequenceFlows) {
	        String sourceRef = flow.getSourceRef();
            String targetRef = flow.getTargetRef();
            
            // An empty reference is reported here, and the lookup below still runs with the same
            // value, so one bad reference can add more than one error.
            if (StringUtils.isEmpty(sourceRef)) {
                addError(errors, ErrorCodes.SEQ_FLOW_INVALID_SRC, process, flow);
            }
            if (StringUtils.isEmpty(targetRef)) {
                addError(errors, ErrorCodes.SEQ_FLOW_INVALID_TARGET, process, flow);
            }
            
            // A reference that is present but points to no element in the process leaves source or
            // target null, which skips the container check and, for source, the duplicate check.
            FlowElement source = process.getFlowElement(sourceRef, true);
            FlowElement target = process.getFlowElement(targetRef, true);
            if (source == null) {
                addError(errors, ErrorCodes.SEQ_FLOW_INVALID_SRC, process, flow);
            }
            if (target == null) {
                addError(errors, ErrorCodes.SEQ_FLOW_INVALID_TARGET, process, flow);
            }
            
            // Containers are only compared when both ends resolved, since the container lookup
            // needs the element id.
            if (source != null && target != null) {
                FlowElementsContainer sourceContainer = process.getFlowElementsContainer(source.getId());
                FlowElementsContainer targetContainer = process.getFlowElementsContainer(target.getId());
                if (sourceContainer == null) {
                    addError(errors, ErrorCodes.SEQ_FLOW_INVALID_SRC, process, flow);
                }
                if (targetContainer == null) {
                    addError(errors, ErrorCodes.SEQ_FLOW_INVALID_TARGET, process, flow);
                }
                // A flow crossing a container boundary, e.g. from an element inside one container
                // to an element outside it, resolves two different containers and is reported as a
                // target scope error.
                if (sourceContainer != null && targetContainer != null && !sourceContainer.equals(targetContainer)) {
                    addError(errors, ErrorCodes.SEQ_FLOW_INVALID_TARGET_SCOPE, process, flow);
                }
            }
            
            // Conditions are extension elements named "conditionDefinition"; the map can return
            // null for a flow without them, which isNotEmpty treats like an empty list.
            List<ExtensionElement> conditions = flow.getExtensionElements().get("conditionDefinition");
            if (CollectionUtils.isNotEmpty(conditions)) {
                List<String> parentActivityIds = getParentActivityIds(flow.getId());
                
                try {
                    // Resolving the scope state sits inside the try, so a failure here, like any
                    // exception from the per-condition checks, lands in the catch below.
                    ProcessScopeState conditionScopeState = getFilledProcessScopeState(parentActivityIds, processScopeState);
    
                    for (int ci=0; ci<conditions.size(); ci++) {
                        ExtensionElement condition = conditions.get(ci);
                        
                        // With no parent activity ids no condition is checked; otherwise the first
                        // id is the activity every condition error is attached to.
                        if (parentActivityIds.size() > 0) {
                            String rootProcessActivityId = parentActivityIds.get(0);
                            // True for all but the last condition, e.g. with three conditions ci 0
                            // and 1 pass true and ci 2 passes false; ci+1 gives the one-based
                            // number used in messages.
                            boolean hasNextCondition = ci < conditions.size()-1;
                            validateFlowCondition(ci+1, rootProcessActivityId, condition, conditionScopeState, errors, hasNextCondition);
                        }
                    }
                } catch (Exception e) {
                    
                    // Any failure while resolving or checking the conditions is reported as an invalid form reference
                    String message = String.format(ErrorCodes.FLOW_CONDITION_INVALID_FORM_REFERENCE.getMessage(),
                                    flow.getId());
                    // Unlike the per-condition errors, this one is attached to the flow id and
                    // reported once per flow, however many conditions it has.
                    addError(errors, ErrorCodes.FLOW_CONDITION_INVALID_FORM_REFERENCE.getCode(),
                                    flow.getId(), message);
                }
            }            
            
            
            // Several flows between the same pair are allowed out of exclusive and inclusive
            // gateways; from any other source the first flow is recorded and each later one with
            // the same key is reported as duplicated.
            if (source != null && !(source instanceof ExclusiveGateway) && !(source instanceof InclusiveGateway)) {
                String connectionKey = sourceRef + "_" + targetRef;
                if (directConnections.contains(connectionKey)) {
                    addError(errors, ErrorCodes.SEQ_FLOW_DUPLICATED, process, flow);
                } else {
                    directConnections.add(connectionKey);
                }
            }
	    }
	}
	
	/**
	 * Builds a non-warning error from a plain code, activity id and already formatted message,
	 * used where the error is not tied to a process and flow object.
	 */
	protected void addError(List<ValidationError> errors, String problem, String activityId, String defaultDescription) {
	    ValidationError error = new ValidationError();
        error.setWarning(false);
        error.setActivityId(activityId);
        error.setProblem(problem);
        error.setDefaultDescription(defaultDescription);
        errors.add(error);
	}
	
	/**
	 * Returns "" when the name is absent or mapped to null, otherwise the value of the first
	 * attribute only; that value may itself be null, which is why callers also test for null.
	 */
	protected String getString(Map<String, List<ExtensionAttribute>> attributes, String propertyName) {
	    String value = "";
        if (attributes.containsKey(propertyName)) {
            List<ExtensionAttribute> nodes = attributes.get(propertyName);
            if (nodes == null) {
                value = "";
            } else {
                value = nodes.get(0).getValue();
            }
        }
        return value;
	}
	
	/**
	 * A "static" condition only needs a non-blank static value; any other type is treated as a
	 * comparison and needs an operator, a left operand, a right operand and correct chaining to
	 * the next condition.
	 */
	protected void validateFlowCondition(int counter, String activityId, ExtensionElement condition, ProcessScopeState conditionScopeState, List<ValidationError> errors, boolean hasNextCondition) {
	    Map<String, List<ExtensionAttribute>> conditionAttributes = condition.getAttributes();
	    
	    String type = getString(conditionAttributes, "type");
	    if (type != null && type.equals("static")) {
	        String expression = getString(conditionAttributes, "staticValue");
            // Whitespace-only values count as missing because of the trim.
            if (expression == null || expression.trim().length() == 0){
                String message = String.format(ErrorCodes.FLOW_CONDITION_MISSING_EXPRESSION.getMessage(), counter);
                addError(errors, ErrorCodes.FLOW_CONDITION_MISSING_EXPRESSION.getCode(), activityId, message);
            }
            // Returning here skips the operator, operand and next-operator checks for static
            // conditions.
            return;
	    }
	    
	    boolean operatorParameterFound = false;
	    String operator = getString(conditionAttributes, "operator");
	    if (operator != null && !StringUtils.isEmpty(operator)) {
	        operatorParameterFound = true;
        }
	    if (!operatorParameterFound) {
	        String message = String.format(ErrorCodes.FLOW_CONDITION_MISSING_COMPARISON_OPERATOR.getMessage(), counter);
            addError(errors, ErrorCodes.FLOW_CONDITION_MISSING_COMPARISON_OPERATOR.getCode(), activityId, message);
	    }
	    
	    boolean leftParameterFound = false;
	    String leftFormFieldId = getString(conditionAttributes, "leftFormFieldId");
        String leftRestResponseId = getString(conditionAttributes, "leftRestResponseId");
        String outcomeFormId = getString(conditionAttributes, "outcomeFormId");
        
        // The "empty" and "notEmpty" operators take no right operand, so the right side starts out
        // as found for them.
        boolean rightParameterFound = operator != null && (operator.equals("empty") 
        				|| operator.equals("notEmpty"));
        String rightValue = getString(conditionAttributes, "rightValue");
        String rightFormFieldId = getString(conditionAttributes, "rightFormFieldId");
        String rightRestResponseId = getString(conditionAttributes, "rightRestResponseId");
        String rightOutcomeFormId = getString(conditionAttributes, "rightOutcomeFormId");
        String rightOutcomeName = getString(conditionAttributes, "rightOutcomeName");
	    
        // With no right form id, the left form id is reused, e.g. outcomeFormId "12" and empty
        // rightOutcomeFormId make the right outcome name be checked against form 12.
        if (StringUtils.isEmpty(rightOutcomeFormId)){
        	rightOutcomeFormId = outcomeFormId;
        }
        
        // Each left source that is filled in marks the left side found even if its reference is
        // invalid, so the missing-left error only appears when all three are empty; each filled
        // source is checked on its own.
        if (leftFormFieldId != null && StringUtils.isNotEmpty(leftFormFieldId)) {
            
            leftParameterFound = true;
            if (!conditionScopeState.hasFormField(leftFormFieldId)) {
                String message = String.format(ErrorCodes.FLOW_CONDITION_INVALID_FORM_FIELD_REFERENCE.getMessage(), counter, leftFormFieldId);
                addError(errors, ErrorCodes.FLOW_CONDITION_INVALID_FORM_FIELD_REFERENCE.getCode(), activityId, message);
            }
        }
        
        if (leftRestResponseId != null && StringUtils.isNotEmpty(leftRestResponseId)) {
            
            leftParameterFound = true;
            if (!conditionScopeState.hasVariable(leftRestResponseId)) {
                String message = String.format(ErrorCodes.FLOW_CONDITION_INVALID_VARIABLE_REFERENCE.getMessage(), counter, leftRestResponseId);
                addError(errors, ErrorCodes.FLOW_CONDITION_INVALID_VARIABLE_REFERENCE.getCode(), activityId, message);
            }
        }
        
        if (outcomeFormId != null && StringUtils.isNotEmpty(outcomeFormId)) {
            leftParameterFound = true;
            try{
            	// A form id that is not a whole number, e.g. "abc", fails to parse and is reported
            	// as an invalid form reference like an id absent from scope.
            	Long formId = Long.parseLong(outcomeFormId);
            	if (!conditionScopeState.hasForm(formId)){
            		String message = String.format(ErrorCodes.FLOW_CONDITION_INVALID_FORM_REFERENCE.getMessage(), counter);
            		addError(errors, ErrorCodes.FLOW_CONDITION_INVALID_FORM_REFERENCE.getCode(), activityId, message);
            	}
            }catch(NumberFormatException nfe){
            	String message = String.format(ErrorCodes.FLOW_CONDITION_INVALID_FORM_REFERENCE.getMessage(), counter);
        		addError(errors, ErrorCodes.FLOW_CONDITION_INVALID_FORM_REFERENCE.getCode(), activityId, message);
            }
        }
            
	    if (!leftParameterFound) {
            String message = String.format(ErrorCodes.FLOW_CONDITION_MISSING_LEFT_VALUE.getMessage(), counter);
            addError(errors, ErrorCodes.FLOW_CONDITION_MISSING_LEFT_VALUE.getCode(), activityId, message);
        }
            
        // A literal right value needs no scope check; it only counts as a right operand.
        if (rightValue != null && StringUtils.isNotEmpty(rightValue)) {
            rightParameterFound = true;
        }
        
        if (rightFormFieldId != null && StringUtils.isNotEmpty(rightFormFieldId)) {
        	rightParameterFound = true;
        	if (!conditionScopeState.hasFormField(rightFormFieldId)) {
                String message = String.format(ErrorCodes.FLOW_CONDITION_INVALID_FORM_FIELD_REFERENCE.getMessage(), counter, rightFormFieldId);
                addError(errors, ErrorCodes.FLOW_CONDITION_INVALID_FORM_FIELD_REFERENCE.getCode(), activityId, message);
            }
        }
        
        // Because of the fallback above, a bad left form id such as "abc" with no right form id is
        // reported twice, once on the left and once here.
        if (rightOutcomeFormId != null && StringUtils.isNotEmpty(rightOutcomeFormId)) {
        	try{
        		Long formId = Long.parseLong(rightOutcomeFormId);
        		if (conditionScopeState.hasForm(formId)){
        		
        			// A form id in scope without an outcome name does not count as a right
        			// operand, so only the outcome name makes the right side found on this path.
        			if (rightOutcomeName != null && StringUtils.isNotEmpty(rightOutcomeName)) {
	                    rightParameterFound = true;
	                    if (!conditionScopeState.hasFormOutcome(formId, rightOutcomeName)){
	                        String message = String.format(ErrorCodes.FLOW_CONDITION_INVALID_FORM_OUTCOME_REFERENCE.getMessage(), counter, rightOutcomeName);
	                        addError(errors, ErrorCodes.FLOW_CONDITION_INVALID_FORM_OUTCOME_REFERENCE.getCode(), activityId, message);
	                    }
        			}
        		}else{
        			String message = String.format(ErrorCodes.FLOW_CONDITION_INVALID_FORM_REFERENCE.getMessage(), counter);
            		addError(errors, ErrorCodes.FLOW_CONDITION_INVALID_FORM_REFERENCE.getCode(), activityId, message);
        		}
        	}catch(NumberFormatException nfe){
        		String message = String.format(ErrorCodes.FLOW_CONDITION_INVALID_FORM_REFERENCE.getMessage(), counter);
        		addError(errors, ErrorCodes.FLOW_CONDITION_INVALID_FORM_REFERENCE.getCode(), activityId, message);
        	}
        }
        
        if (rightRestResponseId != null && StringUtils.isNotEmpty(rightRestResponseId)) {
            rightParameterFound = true;
            if (!conditionScopeState.hasVariable(rightRestResponseId)) {
                String message = String.format(ErrorCodes.FLOW_CONDITION_INVALID_VARIABLE_REFERENCE.getMessage(), counter, rightRestResponseId);
                addError(errors, ErrorCodes.FLOW_CONDITION_INVALID_VARIABLE_REFERENCE.getCode(), activityId, message);
            }
        }
        
        // Reported only when none of the right sources above set the flag and the operator is not
        // "empty" or "notEmpty".
        if (!rightParameterFound) {
            String message = String.format(ErrorCodes.FLOW_CONDITION_MISSING_RIGHT_VALUE.getMessage(), counter);
            addError(errors, ErrorCodes.FLOW_CONDITION_MISSING_RIGHT_VALUE.getCode(), activityId, message);
        }
        
        // A next-condition operator is required when another condition follows and reported when
        // it is set on the last one, e.g. with two conditions the first needs it and the second
        // must leave it empty.
        String nextConditionOperator = getString(conditionAttributes, "nextConditionOperator");
        if (hasNextCondition) {
            if (nextConditionOperator == null || StringUtils.isEmpty(nextConditionOperator)) {
                String message = String.format(ErrorCodes.FLOW_CONDITION_MISSING_NEXT_CONDITION_OPERATOR.getMessage(), counter);
                addError(errors, ErrorCodes.FLOW_CONDITION_MISSING_NEXT_CONDITION_OPERATOR.getCode(), activityId, message);
            }
        } else {
            if (nextConditionOperator != null && StringUtils.isNotEmpty(nextConditionOperator)) {
                String message = String.format(ErrorCodes.FLOW_CONDITION_MISSING_NEXT_CONDITION.getMessage(), counter);
                addError(errors, ErrorCodes.FLOW_CONDITION_MISSING_NEXT_CONDITION.getCode(), activityId, message);
            }
        }
	    
	}
	
}
