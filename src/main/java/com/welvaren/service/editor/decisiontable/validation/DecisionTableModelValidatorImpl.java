/*
 * Runs every registered validator set against one decision table model and gathers their findings
 * into a single list. Sets run in insertion order, and the validators within a set run in that
 * set's order, so errors come out in that order too. Each error is tagged with the name of the set
 * whose validator produced it. The config given at construction is passed unchanged to every
 * validator call.
 */
package com.welvaren.service.editor.decisiontable.validation;

import com.welvaren.model.editor.decisiontable.DecisionTableDefinitionRepresentation;
import com.welvaren.model.editor.validation.DecisionTableValidationError;
import com.welvaren.service.editor.decisiontable.validator.DecisionTableValidator;
import com.welvaren.service.editor.decisiontable.validator.DecisionTableValidatorSet;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of {@link DecisionTableModelValidator}.
 * 
 */
public class DecisionTableModelValidatorImpl implements DecisionTableModelValidator {

    protected DecisionTableValidationConfig config;
    /**
     * Created lazily by addValidatorSet. Validate iterates it directly, so a set must be added, or
     * a list set, before validate runs.
     */
    protected List<DecisionTableValidatorSet> validatorSets;

    public DecisionTableModelValidatorImpl(DecisionTableValidationConfig config) {
        this.config = config;
    }

    @Override
    public List<DecisionTableValidationError> validate(DecisionTableDefinitionRepresentation decisionTableDefinitionRepresentation, ProcessScopeState processScopeState) {
        List<DecisionTableValidationError> allErrors = new ArrayList<>();

        // Validate any validator sets against the model
        for (DecisionTableValidatorSet validatorSet : validatorSets) {
            for (DecisionTableValidator validator : validatorSet.getValidators()) {
                // A fresh list per validator keeps this validator's errors apart, so only they get
                // this set's name below before being merged.
                List<DecisionTableValidationError> validatorErrors = new ArrayList<>();
                validator.validate(decisionTableDefinitionRepresentation, processScopeState, config, validatorErrors);

                if (validatorErrors.size() > 0) {
                    for (DecisionTableValidationError error : validatorErrors) {
                        // Overwrites any set name the validator may already have put on the error.
                        error.setValidatorSetName(validatorSet.getName());
                    }
                    allErrors.addAll(validatorErrors);
                }
            }
        }

        return allErrors;
    }

    @Override
    public List<DecisionTableValidationError> validate(DecisionTableDefinitionRepresentation decisionTableDefinitionRepresentation) {
        // The scope-free path is the scope-aware one with a null scope, so every validator
        // receives null as the scope here.
        return validate(decisionTableDefinitionRepresentation, null);
    }

    // Getters and Setters
    // ///////////////////////////////////////////////////////////////////////////

    public List<DecisionTableValidatorSet> getValidatorSets() {
        return validatorSets;
    }

    /**
     * Keeps the caller's list itself, so later addValidatorSet calls append to that same list.
     */
    public void setValidatorSets(List<DecisionTableValidatorSet> validatorSets) {
        this.validatorSets = validatorSets;
    }

    public void addValidatorSet(DecisionTableValidatorSet validatorSet) {
        if (validatorSets == null) {
            validatorSets = new ArrayList<>();
        }
        validatorSets.add(validatorSet);
    }
}
