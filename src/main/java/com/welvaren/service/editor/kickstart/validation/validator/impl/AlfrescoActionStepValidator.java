/*
 * Checks each action step in a kickstart model, including steps nested in a human step's overdue
 * list or in a choice step's branches, and adds one error for each missing setting to the caller's
 * list. validate passes the top-level steps to validateSteps. validateSteps walks them in order
 * and recurses into nested lists, so errors appear in depth-first order. The model, scope state
 * and config arguments are not read. Nothing is returned or thrown, and results exist only in the
 * shared errors list.
 */
package com.welvaren.service.editor.kickstart.validation.validator.impl;

import com.welvaren.domain.editor.Model;
import com.welvaren.model.editor.kickstart.AlfrescoActionStepDefinition;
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

public class AlfrescoActionStepValidator extends StepValidatorImpl{

    @Override
    public void validate(KickstartModelDefinition modelDefinition, Model model, ProcessScopeState processScopeState, StepValidationConfig stepValidationConfig, List<StepValidationError> errors) {
        validateSteps(modelDefinition.getSteps(), errors);
    }

    protected void validateSteps(List<StepDefinition> steps, List<StepValidationError> errors) {
        // Validate the parameters of each alfresco task
        for (StepDefinition step : steps) {
            if(step instanceof AlfrescoActionStepDefinition) {
                AlfrescoActionStepDefinition alfrescoActionStepDefinition = (AlfrescoActionStepDefinition) step;
                // A user is required only when the publish-as type is exactly "user". Either a
                // fixed user name or a user field satisfies it. StringUtils.equals is null-safe,
                // so a null type skips the check, and isEmpty treats null and "" alike. Example:
                // type "user", user "" and userField null gives ALFRESCO_ACTION_STEP_NO_USER.
                if (StringUtils.equals(alfrescoActionStepDefinition.getPublishAsType(), "user") &&
                        StringUtils.isEmpty(alfrescoActionStepDefinition.getUser()) && alfrescoActionStepDefinition.getUserField() == null) {
                    addError(errors, ErrorCodes.ALFRESCO_ACTION_STEP_NO_USER, alfrescoActionStepDefinition);
                }
                // The input source field is required whatever the publish type is.
                if(alfrescoActionStepDefinition.getInputSourceField() == null) {
                    addError(errors, ErrorCodes.ALFRESCO_ACTION_STEP_NO_INPUT_SOURCE, step);;
                }
                // The three checks are independent, so one step can add up to three errors.
                if(StringUtils.isEmpty(alfrescoActionStepDefinition.getActionName())) {
                    addError(errors, ErrorCodes.ALFRESCO_ACTION_STEP_NO_ACTION_NAME, step);;
                }

            } else if(step instanceof HumanStepDefinition) {
                HumanStepDefinition humanTask = (HumanStepDefinition) step;
                // Overdue steps get the same rules through recursion. isNotEmpty skips a null or
                // empty list.
                if (CollectionUtils.isNotEmpty(humanTask.getOverdueSteps())) {
                    validateSteps(humanTask.getOverdueSteps(), errors);
                }

            } else if(step instanceof ChoiceStepDefinition) {
                ChoiceStepDefinition gatewayStep = (ChoiceStepDefinition) step;
                // Each branch is checked in order, and a branch whose step list is null or empty
                // adds nothing.
                for (ChoiceContainer choiceContainer : gatewayStep.getChoices()) {
                    if (CollectionUtils.isNotEmpty(choiceContainer.getSteps())) {
                        validateSteps(choiceContainer.getSteps(), errors);
                    }
                }
            }
        }
    }
}
