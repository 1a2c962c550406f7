/*
 * Walks the model's steps recursively and flags each subprocess step that lacks a referenced
 * process definition with an id. Nested steps are reached through every branch of each choice step
 * and through the overdue-step lists of human steps, so subprocess steps are checked at any depth.
 * Errors are added to the caller's list and the same scope state is passed down at each level.
 */
package com.welvaren.service.editor.kickstart.validation.validator.impl;

import com.welvaren.domain.editor.Model;
import com.welvaren.model.editor.kickstart.ChoiceContainer;
import com.welvaren.model.editor.kickstart.ChoiceStepDefinition;
import com.welvaren.model.editor.kickstart.HumanStepDefinition;
import com.welvaren.model.editor.kickstart.KickstartModelDefinition;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.model.editor.kickstart.SubProcessStepDefinition;
import com.welvaren.model.editor.validation.StepValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.kickstart.validation.StepValidationConfig;
import com.welvaren.service.editor.kickstart.validation.validator.StepValidatorImpl;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class SubprocessStepValidator extends StepValidatorImpl {

    @Override
    public void validate(KickstartModelDefinition modelDefinition, Model model,
            ProcessScopeState processScopeState, StepValidationConfig config, List<StepValidationError> errors) {
        validateSubprocessSteps(modelDefinition.getSteps(), processScopeState, errors);
    }

    protected void validateSubprocessSteps(List<StepDefinition> steps, ProcessScopeState processScopeState, List<StepValidationError> errors) {
        // A null entry in the list matches no branch and is skipped.
        for (StepDefinition step : steps) {
            if (step instanceof SubProcessStepDefinition) {
                SubProcessStepDefinition subprocessStep = (SubProcessStepDefinition) step;

                // A definition that is present but has a null id is treated the same as a missing
                // definition and gives the same SUBPROCESS_STEP_NO_PROCESS error.
                if (subprocessStep.getSubProcessDefinition() == null
                        || subprocessStep.getSubProcessDefinition().getId() == null) {
                    addError(errors, ErrorCodes.SUBPROCESS_STEP_NO_PROCESS, subprocessStep);
                }

            } else if (step instanceof ChoiceStepDefinition) {
                ChoiceStepDefinition choiceStep = (ChoiceStepDefinition) step;
                // The choices list must be non-null, while branches with null or empty step lists
                // are skipped.
                for (ChoiceContainer choiceContainer : choiceStep.getChoices()) {
                    if (CollectionUtils.isNotEmpty(choiceContainer.getSteps())) {
                        validateSubprocessSteps(choiceContainer.getSteps(), processScopeState, errors);
                    }
                }

            } else if (step instanceof HumanStepDefinition) {
                HumanStepDefinition humanStep = (HumanStepDefinition) step;
                // Only null is tested here; an empty overdue list is still passed down, where the
                // loop runs zero times, so the result is the same as skipping it.
                if (humanStep.getOverdueSteps() != null) {
                    validateSubprocessSteps(humanStep.getOverdueSteps(), processScopeState, errors);
                }
            }
        }
    }
}
