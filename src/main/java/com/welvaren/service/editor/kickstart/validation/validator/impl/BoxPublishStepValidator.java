/*
 * Checks each of these publish steps in the model tree for a destination path and a usable content
 * container. validate passes the top-level steps to validateBoxPublishSteps. That method walks
 * them in order and recurses into human-step overdue lists and choice branches. Results go only
 * into the shared errors list. The model, scope state and config are not read.
 */
package com.welvaren.service.editor.kickstart.validation.validator.impl;

import com.welvaren.domain.editor.Model;
import com.welvaren.model.editor.kickstart.BoxPublishStepDefinition;
import com.welvaren.model.editor.kickstart.ChoiceContainer;
import com.welvaren.model.editor.kickstart.ChoiceStepDefinition;
import com.welvaren.model.editor.kickstart.HumanStepDefinition;
import com.welvaren.model.editor.kickstart.KickstartModelDefinition;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.model.editor.validation.StepValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.kickstart.validation.StepValidationConfig;
import com.welvaren.service.editor.kickstart.validation.validator.StepValidatorImpl;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BoxPublishStepValidator extends StepValidatorImpl{

    @Override
    public void validate(KickstartModelDefinition modelDefinition, Model model, ProcessScopeState processScopeState, StepValidationConfig stepValidationConfig, List<StepValidationError> errors) {
        validateBoxPublishSteps(modelDefinition.getSteps(), errors);
    }

    protected void validateBoxPublishSteps(List<StepDefinition> steps, List<StepValidationError> errors) {
        // Validate the parameters of each box task
        for (StepDefinition step : steps) {
            if(step instanceof BoxPublishStepDefinition) {
                BoxPublishStepDefinition boxStep = (BoxPublishStepDefinition) step;
                // Only a null path is reported, so an empty string path passes this check.
                if (boxStep.getPath() == null) {
                    addError(errors, ErrorCodes.BOX_PUBLISH_STEP_NO_DESTINATION, boxStep);
                }
                // if no source is specified, a given content container field must have an id
                if (boxStep.getSource() != null) {
                    // With a source set, any value other than "process" requires a container field
                    // with a non-blank id. Example: a non-"process" source with a null container
                    // gives BOX_PUBLISH_STEP_NO_CONTENT.
                    if (!"process".equals(boxStep.getSource()) && (boxStep.getContentContainerField() == null
                        || StringUtils.isBlank(boxStep.getContentContainerField().getId()))) {
                        addError(errors, ErrorCodes.BOX_PUBLISH_STEP_NO_CONTENT, boxStep);
                    }
                } else if (boxStep.getContentContainerField() != null
                        && StringUtils.isBlank(boxStep.getContentContainerField().getId())) {
                    // With no source, a missing container is accepted, and only a present
                    // container with a blank id is reported. So a null source with a null
                    // container adds no error here.
                    addError(errors, ErrorCodes.BOX_PUBLISH_STEP_NO_CONTENT, boxStep);
                }

            } else if(step instanceof HumanStepDefinition) {
                HumanStepDefinition humanTask = (HumanStepDefinition) step;
                if (CollectionUtils.isNotEmpty(humanTask.getOverdueSteps())) {
                    // Overdue steps follow the same rules through recursion, and a null or empty
                    // list is skipped.
                    validateBoxPublishSteps(humanTask.getOverdueSteps(), errors);
                }

            } else if(step instanceof ChoiceStepDefinition) {
                ChoiceStepDefinition gatewayStep = (ChoiceStepDefinition) step;
                for (ChoiceContainer choiceContainer : gatewayStep.getChoices()) {
                    if (CollectionUtils.isNotEmpty(choiceContainer.getSteps())) {
                        // Each branch with steps is validated recursively, and empty or null
                        // branches add nothing.
                        validateBoxPublishSteps(choiceContainer.getSteps(), errors);
                    }
                }
            }
        }
    }
}
