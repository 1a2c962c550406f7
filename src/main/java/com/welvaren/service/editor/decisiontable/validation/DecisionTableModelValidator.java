package com.welvaren.service.editor.decisiontable.validation;

import com.welvaren.model.editor.decisiontable.DecisionTableDefinitionRepresentation;
import com.welvaren.model.editor.validation.DecisionTableValidationError;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.List;

/**
 * Validator for a {@link DecisionTableDefinitionRepresentation}.
 * 
 */
public interface DecisionTableModelValidator {
    
    /**
     * Validate the {@link DecisionTableDefinitionRepresentation}, independent of any process information.
     * 
     * @param decisionTableModel the {@link DecisionTableDefinitionRepresentation} to validate
     * @return a {@link List} of {@link DecisionTableValidationError} instances found during validation
     */
    List<DecisionTableValidationError> validate(DecisionTableDefinitionRepresentation decisionTableModel);
    
    /**
     * Validate the {@link DecisionTableDefinitionRepresentation} by taking a {@link ProcessScopeState process scope state} into account.
     * This gives the ability for example to check on referenced variables if they make sense.
     * 
     * @param decisionTableModel the {@link DecisionTableDefinitionRepresentation} to validate
     * @param processScopeState connected process scope state
     * @return a {@link List} of {@link DecisionTableValidationError} instances found during validation
     */
    List<DecisionTableValidationError> validate(DecisionTableDefinitionRepresentation decisionTableModel, ProcessScopeState processScopeState);

}
