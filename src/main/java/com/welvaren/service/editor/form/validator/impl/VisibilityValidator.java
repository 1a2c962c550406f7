/*
 * Checks each field's visibility condition chain for missing or unknown operands and missing
 * operators. getFieldIds gathers this form's ids first, so a condition may point at any field in
 * the same form. When a ProcessScopeState is given, fields and variables known to scope are
 * accepted too. Without scope, only same-form field ids are checked and response ids are not
 * checked. Each fault in each link of the chain adds its own error to the shared list.
 */
package com.welvaren.service.editor.form.validator.impl;

import com.welvaren.model.editor.form.ConditionRepresentation;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.form.FormVariableRepresentation;
import com.welvaren.model.editor.validation.FormValidationError;
import com.welvaren.service.editor.form.validation.FormValidationConfig;
import com.welvaren.service.editor.form.validator.FormValidatorImpl;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class VisibilityValidator extends FormValidatorImpl {

    @Override
	public void validate(List<FormFieldRepresentation> formFields, FormValidationConfig config, List<FormValidationError> errors) {
		// Passes null in the second argument position.
		validate(formFields, null, config, errors);
	}
    
	@Override
	public void validate(List<FormFieldRepresentation> formFields, List<FormVariableRepresentation> formVariables, ProcessScopeState processScopeState, FormValidationConfig config, List<FormValidationError> errors) {
        // Built once before the loop so every condition in the form is checked against the same
        // set of ids.
        Set<String> currentFieldIds = getFieldIds(formFields);
        for (FormFieldRepresentation field : formFields) {

            ConditionRepresentation visibilityCondition = field.getVisibilityCondition();
            // Conditions form a linked chain through getNextCondition, and each link is checked on
            // its own.
            while (visibilityCondition != null) {

                // Only nulls trigger this error; empty strings pass here but then match neither
                // branch below, so they add no error from the left side.
                if (visibilityCondition.getLeftFormFieldId() == null && visibilityCondition.getLeftRestResponseId() == null) {
                    addError(errors, "Invalid Depends on", field, "Either a form field or response variable is required");
                }

                if (StringUtils.isNotEmpty(visibilityCondition.getLeftFormFieldId())) {
                	String leftFormFieldId = visibilityCondition.getLeftFormFieldId();
                        // The "_LABEL" suffix is stripped for every left field id, whatever its
                        // type, so "amount_LABEL" is looked up as "amount".
                        leftFormFieldId = StringUtils.substringBeforeLast(leftFormFieldId, "_LABEL");
                        
                        // With scope, the id is valid if it is in this form or scope holds fields
                        // under it; without scope, only this form counts.
                        if (processScopeState != null) {
                            List<FormFieldRepresentation> referenceFormFields = processScopeState.retrieveFormFields(leftFormFieldId, true);
                            if (!currentFieldIds.contains(leftFormFieldId) && referenceFormFields.size() == 0) {
                                addError(errors, "Invalid Depends on", field, "Invalid visibility condition: field '" + leftFormFieldId + "' does not exist");
                            }
                        } else {
	                        if (!currentFieldIds.contains(leftFormFieldId)) {
	                            addError(errors, "Invalid Depends on", field, "Invalid visibility condition: field '" + leftFormFieldId + "' does not exist");
	                        }
                        }
                } else if (StringUtils.isNotEmpty(visibilityCondition.getLeftRestResponseId())) {
                    String leftResponseId = visibilityCondition.getLeftRestResponseId();
                    // Without scope a response id is not checked; with scope it is accepted if scope has it as a variable or a form variable
                    // declares it.
                    if (processScopeState != null && !processScopeState.hasVariable(leftResponseId) && !formVariableExists(formVariables, leftResponseId)) {
                        addError(errors, "Invalid Depends on", field, "Invalid visibility condition: field '" + leftResponseId + "' does not exist");
                    }
                }
                
                // The right side uses the same rules as the left. A condition with neither right
                // operand adds no error here, unlike the left side.
                if (StringUtils.isNotEmpty(visibilityCondition.getRightFormFieldId())) {
                	String rightFormFieldId = visibilityCondition.getRightFormFieldId();
                        rightFormFieldId = StringUtils.substringBeforeLast(rightFormFieldId, "_LABEL");
                        
                        if (processScopeState != null) {
                            List<FormFieldRepresentation> referenceFormFields = processScopeState.retrieveFormFields(rightFormFieldId, true);
                            if (!currentFieldIds.contains(rightFormFieldId) && referenceFormFields.size() == 0) {
                                addError(errors, "Invalid Form field", field, "Invalid visibility condition: field '" + rightFormFieldId + "' does not exists");
                            }
                        } else {
	                        if (!currentFieldIds.contains(rightFormFieldId)) {
	        	                addError(errors, "Invalid Form field", field, "Invalid visibility condition: field '" + rightFormFieldId + "' does not exist");
	                        }
                        }
                } else if (StringUtils.isNotEmpty(visibilityCondition.getRightRestResponseId())) {
                    String rightResponseId = visibilityCondition.getRightRestResponseId();
                    if (processScopeState != null && !processScopeState.hasVariable(rightResponseId) && !formVariableExists(formVariables, rightResponseId)) {
                        addError(errors, "Invalid Variable field", field, "Invalid visibility condition: field '" + rightResponseId + "' does not exists");
                    }
                }
                
                // Both a null and an empty operator are reported, with one error per link.
                if (visibilityCondition.getOperator() == null || visibilityCondition.getOperator().isEmpty()) {
                    addError(errors, "Invalid Visibility condition", field, "No comparison operator");
                }

                // A joining operator is required only when another link follows, so the last link
                // needs none.
                if (visibilityCondition.getNextCondition() != null) {
                    if (StringUtils.isEmpty(visibilityCondition.getNextConditionOperator())) {
                        addError(errors, "Invalid Visibility condition", field, "No next condition operator selected");
                    }
                }
                
                // The chain ends when the next condition is null.
                visibilityCondition = visibilityCondition.getNextCondition();
            }
        }
	}

    /**
     * Collects every field id, including display-only ones; repeated ids collapse into one entry.
     */
    protected Set<String> getFieldIds(List<FormFieldRepresentation> formFields) {
        Set<String> fieldIds = new HashSet<String>();
        for (FormFieldRepresentation field : formFields) {
            fieldIds.add(field.getId());
        }
        return fieldIds;
    }
    
    /**
     * Linear scan for an exact, case-sensitive name; a null or empty list or a null name gives
     * false.
     */
    protected boolean formVariableExists(List<FormVariableRepresentation> formVariables, String referencedVariableName) {
    	boolean variableExists = false;
    	if(CollectionUtils.isNotEmpty(formVariables) && referencedVariableName != null) {
	    	for(FormVariableRepresentation formVariable : formVariables){
	    		if(referencedVariableName.equals(formVariable.getName())) {
	    			variableExists = true;
	    			break;
	    		}
	    	}
    	}
    	return variableExists;
    }

}
