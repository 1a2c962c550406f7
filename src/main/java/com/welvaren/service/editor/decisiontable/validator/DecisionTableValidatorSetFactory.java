/*
 * Assembles the default validator set under a fixed name, which the model validator stamps on
 * every error from this set. Each call creates new validator instances. The order in which
 * validators are added is the order in which they run, and therefore the order in which their
 * errors appear.
 */
package com.welvaren.service.editor.decisiontable.validator;

import com.welvaren.service.editor.decisiontable.validator.impl.DecisionTableKeyAttributeValidator;
import com.welvaren.service.editor.decisiontable.validator.impl.DmnXMLConversionValidator;
import com.welvaren.service.editor.decisiontable.validator.impl.MandatoryAttributesValidator;
import com.welvaren.service.editor.decisiontable.validator.impl.RuleExpressionValidator;
import com.welvaren.service.editor.decisiontable.validator.impl.RuleHeaderReferenceValidator;

public class DecisionTableValidatorSetFactory {

    protected String DECISIONTABLEEDITOR_VALID_RULES = "decisiontableeditor-valid-rules";
    
    public DecisionTableValidatorSet createFormDefaultValidatorSet() {
        DecisionTableValidatorSet validatorSet = new DecisionTableValidatorSet(DECISIONTABLEEDITOR_VALID_RULES);

        // Add needed validators
        validatorSet.addValidator(new MandatoryAttributesValidator());
        validatorSet.addValidator(new DecisionTableKeyAttributeValidator());
        validatorSet.addValidator(new RuleExpressionValidator());
        validatorSet.addValidator(new RuleHeaderReferenceValidator());
        validatorSet.addValidator(new DmnXMLConversionValidator());
        
        return validatorSet;
    }
}
