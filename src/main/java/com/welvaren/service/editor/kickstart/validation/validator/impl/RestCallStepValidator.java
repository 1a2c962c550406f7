/*
 * Walks the model's steps recursively and flags each REST call step that has no destination. It
 * descends into the overdue-step lists of human steps and into every branch of each choice step,
 * so REST calls placed at any nesting depth are checked. Errors are added to the caller's list.
 */
package com.welvaren.service.editor.kickstart.validation.validator.impl;

import com.welvaren.domain.editor.Model;
import com.welvaren.model.editor.kickstart.ChoiceContainer;
import com.welvaren.model.editor.kickstart.ChoiceStepDefinition;
import com.welvaren.model.editor.kickstart.HumanStepDefinition;
import com.welvaren.model.editor.kickstart.KickstartModelDefinition;
import com.welvaren.model.editor.kickstart.RestCallStepDefinition;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.model.editor.validation.StepValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.kickstart.validation.StepValidationConfig;
import com.welvaren.service.editor.kickstart.validation.validator.StepValidatorImpl;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RestCallStepValidator extends StepValidatorImpl {

    @Override
    public void validate(KickstartModelDefinition modelDefinition, Model model,
            ProcessScopeState processScopeState, StepValidationConfig config, List<StepValidationError> errors) {
        validateRestCallSteps(modelDefinition.getSteps(), errors);
    }

    protected void validateRestCallSteps(List<StepDefinition> steps, List<StepValidationError> errors) {
        // Null entries in the list match none of the instanceof tests and are skipped.
        for (StepDefinition step : steps) {
            if (step instanceof RestCallStepDefinition) {
                RestCallStepDefinition restCallStep = (RestCallStepDefinition) step;

                // A step passes if it has either an endpoint object or a URL. StringUtils.isEmpty
                // treats null and "" as missing but accepts " ", so a blank URL with no endpoint
                // produces no error.
                if (restCallStep.getEndpoint() == null && StringUtils.isEmpty(restCallStep.getRestUrl())) {
                    addError(errors, ErrorCodes.REST_CALL_STEP_NO_DESTINATION, restCallStep);
                }

            } else if (step instanceof HumanStepDefinition) {
                HumanStepDefinition humanStep = (HumanStepDefinition) step;
                // Human steps are not checked themselves and are only searched for REST calls
                // among their overdue steps.
                if (CollectionUtils.isNotEmpty(humanStep.getOverdueSteps())) {
                    validateRestCallSteps(humanStep.getOverdueSteps(), errors);
                }

            } else if (step instanceof ChoiceStepDefinition) {
                ChoiceStepDefinition choiceStep = (ChoiceStepDefinition) step;
                // The choices list must be non-null; a branch with a null or empty step list is
                // skipped.
                for (ChoiceContainer choiceContainer : choiceStep.getChoices()) {
                    if (CollectionUtils.isNotEmpty(choiceContainer.getSteps())) {
                        validateRestCallSteps(choiceContainer.getSteps(), errors);
                    }
                }

            }
        }
    }
}
