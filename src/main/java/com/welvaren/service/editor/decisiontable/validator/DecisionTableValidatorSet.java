package com.welvaren.service.editor.decisiontable.validator;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of decision table validators, run in the order they were added.
 */
public class DecisionTableValidatorSet {

    protected String name;
    protected List<DecisionTableValidator> validators = new ArrayList<>();

    public DecisionTableValidatorSet(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<DecisionTableValidator> getValidators() {
        return validators;
    }

    public void addValidator(DecisionTableValidator validator) {
        validators.add(validator);
    }
}
