/*
 * Base class for concrete validators. It supplies addError overloads that build a
 * DecisionTableValidationError from separate fields and append it to the caller's list, plus
 * default validate methods. The scope-aware validate drops the scope and calls the scope-free one,
 * which does nothing. A subclass therefore overrides whichever variant it needs: the key check
 * overrides the scope-free one, and the XML check overrides the scope-aware one.
 */
package com.welvaren.service.editor.decisiontable.validator;

import com.welvaren.model.editor.decisiontable.DecisionTableDefinitionRepresentation;
import com.welvaren.model.editor.validation.DecisionTableValidationError;
import com.welvaren.service.editor.decisiontable.validation.DecisionTableValidationConfig;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.List;

/**
 * Abstract class that all {@link DecisionTableValidator} classes derive from,
 * containing convenience methods
 * 
 */
public abstract class DecisionTableValidatorImpl implements DecisionTableValidator {

	public void addError(List<DecisionTableValidationError> validationErrors, DecisionTableValidationError error) {
		validationErrors.add(error);
	}

	/**
	 * Column-level error: passes -1 as the rule index, with no description and no warning flag.
	 */
	protected void addError(List<DecisionTableValidationError> validationErrors, String problem, String columnName) {
		addError(validationErrors, problem, -1, columnName, null, false);
	}

	protected void addError(List<DecisionTableValidationError> validationErrors, String problem, int ruleIndex,
			String columnName, String description) {
		addError(validationErrors, problem, ruleIndex, columnName, description, false);
	}

	/**
	 * Fullest overload. Every other builder funnels into it, except the four-string one below.
	 */
	protected void addError(List<DecisionTableValidationError> validationErrors, String problem, String code,
			String label, int ruleIndex, String columnName, String description, boolean isWarning) {
		DecisionTableValidationError error = new DecisionTableValidationError();
		error.setWarning(isWarning);
		error.setProblem(problem);
		error.setProblemReference(code);
		error.setDefaultDescription(description);
		error.setColumnName(columnName);
		error.setColumnLabel(label);
		error.setRuleIndex(ruleIndex);
		addError(validationErrors, error);
	}

	protected void addError(List<DecisionTableValidationError> validationErrors, String problem, int ruleIndex,
			String columnName, String description, boolean isWarning) {
		addError(validationErrors, problem, null, null, ruleIndex, columnName, description, isWarning);
	}

	/**
	 * Sets only problem, description and column name, and leaves the warning flag, reference,
	 * label and rule index as the new error has them.
	 */
	protected void addError(List<DecisionTableValidationError> validationErrors, String problem, String columnName,
			String description) {
		DecisionTableValidationError error = new DecisionTableValidationError();
		error.setProblem(problem);
		error.setDefaultDescription(description);
		error.setColumnName(columnName);
		addError(validationErrors, error);
	}

	/**
	 * A no-op, so a subclass that overrides neither validate method adds no errors.
	 */
	@Override
	public void validate(DecisionTableDefinitionRepresentation decisionTableDefinitionRepresentation,
			DecisionTableValidationConfig config, List<DecisionTableValidationError> errors) {
		
	}

	@Override
	public void validate(DecisionTableDefinitionRepresentation decisionTableDefinitionRepresentation,
			ProcessScopeState processScopeState, DecisionTableValidationConfig config,
			List<DecisionTableValidationError> errors) {
		validate(decisionTableDefinitionRepresentation, config, errors);
	}
}
