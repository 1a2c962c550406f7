/*
 * Contract for one check: each method receives the table, the shared config and a caller-owned
 * error list, and reports problems by appending to that list instead of returning them.
 */
package com.welvaren.service.editor.decisiontable.validator;

import com.welvaren.model.editor.decisiontable.DecisionTableDefinitionRepresentation;
import com.welvaren.model.editor.validation.DecisionTableValidationError;
import com.welvaren.service.editor.decisiontable.validation.DecisionTableValidationConfig;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.List;

/**
 * All {@link DecisionTableValidator} instances need to implement this interface.
 * 
 */
public interface DecisionTableValidator {

    void validate(DecisionTableDefinitionRepresentation decisionTableModel, DecisionTableValidationConfig validatorConfig,
            List<DecisionTableValidationError> errors);

    /**
     * This is the variant the model validator calls; the abstract base forwards it to the
     * scope-free one.
     */
    void validate(DecisionTableDefinitionRepresentation decisionTableModel, 
    		ProcessScopeState processScopeState, 
    		DecisionTableValidationConfig validatorConfig, 
            List<DecisionTableValidationError> errors);
}
