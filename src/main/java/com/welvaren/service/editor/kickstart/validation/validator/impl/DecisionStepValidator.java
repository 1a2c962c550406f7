/*
 * Reports every decision step in the model's top-level step list that has no decision table, or
 * whose table has no id. The model, scope state and config passed to validate are not read.
 */
package com.welvaren.service.editor.kickstart.validation.validator.impl;

import com.welvaren.domain.editor.Model;
import com.welvaren.model.editor.kickstart.DecisionStepDefinition;
import com.welvaren.model.editor.kickstart.KickstartModelDefinition;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.model.editor.validation.StepValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.kickstart.validation.StepValidationConfig;
import com.welvaren.service.editor.kickstart.validation.validator.StepValidatorImpl;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.List;

public class DecisionStepValidator extends StepValidatorImpl {
    
    @Override
    public void validate(KickstartModelDefinition modelDefinition, Model model, ProcessScopeState processScopeState, 
            StepValidationConfig config, List<StepValidationError> errors) {
        
        validateDecisionSteps(modelDefinition.getSteps(), errors);
    }
    
    /**
     * Loops only over the given list. A table object without an id counts the same as no table,
     * and each such step gets one error.
     */
    protected void validateDecisionSteps(List<StepDefinition> steps, List<StepValidationError> errors) {
        for (StepDefinition step : steps) {
            if (step instanceof DecisionStepDefinition) {
                DecisionStepDefinition decisionStep = (DecisionStepDefinition) step;
                if (decisionStep.getDecisionTableDefinition() == null || decisionStep.getDecisionTableDefinition().getId() == null) {
                    addError(errors, ErrorCodes.DECISION_STEP_NO_DECISION_TABLE, decisionStep);
                }
            }
        }
    }
    
}
