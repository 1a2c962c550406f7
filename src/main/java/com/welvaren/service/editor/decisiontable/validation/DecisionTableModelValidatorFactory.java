/*
 * Builds a model validator bound to the given config and loads it with the default validator set
 * from DecisionTableValidatorSetFactory; each call yields a fresh validator, set and validator
 * instances.
 */
package com.welvaren.service.editor.decisiontable.validation;

import com.welvaren.service.editor.decisiontable.validator.DecisionTableValidatorSetFactory;

/**
 * Default factory for creating a {@link DecisionTableModelValidator}.
 * 
 */
public class DecisionTableModelValidatorFactory {

    public DecisionTableModelValidator createDecisionTableValidator(DecisionTableValidationConfig config) {
        DecisionTableModelValidatorImpl decisionTableModelValidator = new DecisionTableModelValidatorImpl(config);
        decisionTableModelValidator.addValidatorSet(new DecisionTableValidatorSetFactory().createFormDefaultValidatorSet());
        return decisionTableModelValidator;
    }
}
