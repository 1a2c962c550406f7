/*
 * Checks that each column header's form field or variable exists in the process scope. It runs
 * only when scope state is given and expression validation is enabled, and headers flagged as new
 * variables are not looked up. Each missing reference adds one error carrying the header's id, and
 * checking continues with the next header.
 */
package com.welvaren.service.editor.decisiontable.validator.impl;

import com.welvaren.model.editor.decisiontable.DecisionTableDefinitionRepresentation;
import com.welvaren.model.editor.decisiontable.DecisionTableExpressionRepresentation;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.scope.VariableScopeRepresentation;
import com.welvaren.model.editor.validation.DecisionTableValidationError;
import com.welvaren.service.editor.decisiontable.validation.DecisionTableValidationConfig;
import com.welvaren.service.editor.decisiontable.validator.DecisionTableValidatorImpl;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.List;

public class RuleHeaderReferenceValidator extends DecisionTableValidatorImpl {

	@Override
	public void validate(DecisionTableDefinitionRepresentation decisionTableDefinitionRepresentation, ProcessScopeState processScopeState, 
			DecisionTableValidationConfig config, List<DecisionTableValidationError> errors) {
		
		// this check involves the process scope state
		if(processScopeState != null) {
			if(config.getValidateExpressions()) {
				// checking references in input and output expression headers
				if(decisionTableDefinitionRepresentation.getInputExpressions() != null) {
					for(DecisionTableExpressionRepresentation inputExpression : decisionTableDefinitionRepresentation.getInputExpressions()) {
						if(!inputExpression.isNewVariable()) {
							validateHeaderExpression(inputExpression, errors, processScopeState);
						}
					}
				}
				
				if(decisionTableDefinitionRepresentation.getOutputExpressions() != null) {
					for(DecisionTableExpressionRepresentation outputExpression : decisionTableDefinitionRepresentation.getOutputExpressions()) {
						if(!outputExpression.isNewVariable()) {
							validateHeaderExpression(outputExpression, errors, processScopeState);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Dispatches on the header's variable type: "formfield" searches form fields, "variable"
	 * searches scope variables, and any other type, null included, passes without a check.
	 */
	public void validateHeaderExpression(DecisionTableExpressionRepresentation expression, List<DecisionTableValidationError> errors, ProcessScopeState processScopeState) {
		if("formfield".equals(expression.getVariableType())) {
			// Same lookup and false flag as MVELParser.setReference uses for cell references, so
			// headers and cells resolve names alike.
			List<FormFieldRepresentation> formFields = processScopeState.retrieveFormFields(expression.getVariableId(), false);
			// An empty result counts as not found, the same as null.
			if(formFields != null && formFields.size() > 0) {
				return;
			}
			addError(errors, "expression-form-field-reference-not-found", expression.getId(), "The form field named '" + expression.getVariableId() + "' could not be found");
		} else if("variable".equals(expression.getVariableType())) {
			VariableScopeRepresentation variable = processScopeState.retrieveVariable(expression.getVariableId());
			if(variable != null) {
				return;
			}
			addError(errors, "expression-variable-reference-not-found", expression.getId(), "The variable named '" + expression.getVariableId() + "' could not be found");
		}
	}
}
