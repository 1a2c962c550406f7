/*
 * Checks each publish step in the model tree for a destination site, a content source and, when
 * publishing as a user, a user. validate passes the top-level steps to
 * validateAlfrescoPublishSteps. That method walks them in order and recurses into human-step
 * overdue lists and choice branches. Every failed check appends one error to the shared list, so
 * one step can produce up to three errors. The model, scope state and config are not read.
 */
package com.welvaren.service.editor.kickstart.validation.validator.impl;

import com.welvaren.domain.editor.Model;
import com.welvaren.model.editor.kickstart.AlfrescoPublishStepDefinition;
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

public class AlfrescoPublishStepValidator extends StepValidatorImpl{


    @Override
    public void validate(KickstartModelDefinition modelDefinition, Model model, ProcessScopeState processScopeState, StepValidationConfig stepValidationConfig, List<StepValidationError> errors) {
        validateAlfrescoPublishSteps(modelDefinition.getSteps(), errors);

    }

    protected void validateAlfrescoPublishSteps(List<StepDefinition> steps, List<StepValidationError> errors) {
        // Validate the parameters of each alfresco task
        for (StepDefinition step : steps) {
            if(step instanceof AlfrescoPublishStepDefinition) {
                AlfrescoPublishStepDefinition alfrescoStep = (AlfrescoPublishStepDefinition) step;
                // The error is raised when the site is missing or its id is null or empty. The
                // short-circuit keeps getId from being called on a null site.
                if (alfrescoStep.getSite() == null || StringUtils.isEmpty(alfrescoStep.getSite().getId())) {
                    addError(errors, ErrorCodes.ALFRESCO_PUBLISH_STEP_NO_DESTINATION, alfrescoStep);
                }
                // A source of "process" needs no container field. Any other source, null included,
                // requires a container field with a non-blank id. isBlank also rejects an id of
                // only spaces. Example: a null source with a null container gives
                // ALFRESCO_PUBLISH_STEP_NO_CONTENT.
                if (!"process".equals(alfrescoStep.getSource()) && (alfrescoStep.getContentContainerField() == null
                     || StringUtils.isBlank(alfrescoStep.getContentContainerField().getId()))) {
                    addError(errors, ErrorCodes.ALFRESCO_PUBLISH_STEP_NO_CONTENT, alfrescoStep);
                }
                // A user name or a user field is needed only when the publish-as type is exactly
                // "user". A null type skips the check.
                if (StringUtils.equals(alfrescoStep.getPublishAsType(), "user") &&
                    StringUtils.isEmpty(alfrescoStep.getUser()) && alfrescoStep.getUserField() == null) {
                    addError(errors, ErrorCodes.ALFRESCO_PUBLISH_STEP_NO_USER, alfrescoStep);
                }

            } else if(step instanceof HumanStepDefinition) {
                HumanStepDefinition humanTask = (HumanStepDefinition) step;
                if (CollectionUtils.isNotEmpty(humanTask.getOverdueSteps())) {
                    // Overdue steps are checked with the same rules, and a null or empty list is
                    // skipped.
                    validateAlfrescoPublishSteps(humanTask.getOverdueSteps(), errors);
                }

            } else if(step instanceof ChoiceStepDefinition) {
                ChoiceStepDefinition gatewayStep = (ChoiceStepDefinition) step;
                for (ChoiceContainer choiceContainer : gatewayStep.getChoices()) {
                    if (CollectionUtils.isNotEmpty(choiceContainer.getSteps())) {
                        // Each non-empty branch is validated in turn, and its errors are added to
                        // the same list.
                        validateAlfrescoPublishSteps(choiceContainer.getSteps(), errors);
                    }
                }
            }
        }
    }
}
