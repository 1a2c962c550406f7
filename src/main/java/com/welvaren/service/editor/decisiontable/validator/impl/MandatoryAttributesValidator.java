/*
 * Checks that a decision table has at least one input expression, one output expression, one rule
 * and a non-empty key, and that every expression names a variable. Each check runs independently
 * and appends to the shared error list, so one call can report several problems. A null list and
 * an empty list count the same.
 */
package com.welvaren.service.editor.decisiontable.validator.impl;

import com.welvaren.model.editor.decisiontable.DecisionTableDefinitionRepresentation;
import com.welvaren.model.editor.decisiontable.DecisionTableExpressionRepresentation;
import com.welvaren.model.editor.validation.DecisionTableValidationError;
import com.welvaren.service.editor.decisiontable.validation.DecisionTableValidationConfig;
import com.welvaren.service.editor.decisiontable.validator.DecisionTableValidatorImpl;

import java.util.List;

public class MandatoryAttributesValidator extends DecisionTableValidatorImpl {

	/**
	 * Only the definition itself is inspected, so this overload takes no process scope state.
	 */
	@Override
	public void validate(DecisionTableDefinitionRepresentation decisionTableDefinitionRepresentation, DecisionTableValidationConfig config, List<DecisionTableValidationError> errors) {
		List<DecisionTableExpressionRepresentation> inputExpressions = decisionTableDefinitionRepresentation.getInputExpressions();
		if(inputExpressions != null && inputExpressions.size() > 0) {
			for(DecisionTableExpressionRepresentation expression : inputExpressions) {
				if(expression.getVariableId() == null || expression.getVariableId().isEmpty()) {
					// Reported once per offending expression with its id, so two columns without a
					// variable give two errors.
					addError(errors, "expression-variable-mandatory", expression.getId(), "All expressions must reference a form field or variable");
				}
			}
		} else {
			// Table-level errors pass a null id because no single expression is at fault.
			addError(errors, "input-expression-mandatory", null, "At least one input expression is required");
		}
		
		List<DecisionTableExpressionRepresentation> outputExpressions = decisionTableDefinitionRepresentation.getOutputExpressions();
		if(outputExpressions != null && outputExpressions.size() > 0) {
			for(DecisionTableExpressionRepresentation expression : outputExpressions) {
				if(expression.getVariableId() == null || expression.getVariableId().isEmpty()) {
					addError(errors, "expression-variable-mandatory", expression.getId(), "All expressions must reference a form field or variable");
				}
			}
		} else {
			addError(errors, "output-expression-mandatory", null, "At least one output expression is required");
		}
		
		// Only the number of rules matters here; cell contents are checked by
		// RuleExpressionValidator.
		List<?> rules = decisionTableDefinitionRepresentation.getRules();
		if(rules == null || rules.size() == 0) {
			addError(errors, "rules-mandatory", null, "At least one rule is required");
		}
		
		String decisionTableKey = decisionTableDefinitionRepresentation.getKey();
		// A null key and an empty key both count as missing.
		if(decisionTableKey == null || decisionTableKey.isEmpty()) {
			addError(errors, "key-mandatory", null, "A decision table key must be specified");
		}
	}
}
