/*
 * Checks only the table key, on the scope-free path. A null key, or one that is not a letter or
 * underscore followed by letters, digits or underscores, produces a single KEY_INVALID error with
 * no column. For example, "loan_check2" passes, while "2check" and "loan-check" fail.
 */
package com.welvaren.service.editor.decisiontable.validator.impl;

import com.welvaren.model.editor.decisiontable.DecisionTableDefinitionRepresentation;
import com.welvaren.model.editor.validation.DecisionTableValidationError;
import com.welvaren.service.editor.decisiontable.validation.DecisionTableValidationConfig;
import com.welvaren.service.editor.decisiontable.validator.DecisionTableProblems;
import com.welvaren.service.editor.decisiontable.validator.DecisionTableValidatorImpl;

import java.util.List;

/**
 * Validator that checks whether the decision table has a valid key.
 */
public class DecisionTableKeyAttributeValidator extends DecisionTableValidatorImpl {

    @Override
    public void validate(DecisionTableDefinitionRepresentation decisionTableDefinitionRepresentation, DecisionTableValidationConfig config, List<DecisionTableValidationError> errors) {

        String key = decisionTableDefinitionRepresentation.getKey();

        if (key == null || !key.matches("^[a-zA-Z_]\\w*$")) {
            // Resolves to the four-argument overload, so the error carries only the problem code,
            // the description and a null column.
            addError(errors, DecisionTableProblems.KEY_INVALID, null, "A decision table key must start with a letter and may only contain of letters and numbers");
        }
    }
}
