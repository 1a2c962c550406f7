/*
 * Checks every Google Drive publish step, including those nested in human-step overdue lists and
 * choice branches, for a destination path and for content to publish.
 * validateGoogleDrivePublishSteps recurses into those lists with the same error list. Which
 * content rule applies depends on the step's source value.
 */
package com.welvaren.service.editor.kickstart.validation.validator.impl;

import com.welvaren.domain.editor.Model;
import com.welvaren.model.editor.kickstart.ChoiceContainer;
import com.welvaren.model.editor.kickstart.ChoiceStepDefinition;
import com.welvaren.model.editor.kickstart.GoogleDrivePublishStepDefinition;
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

public class GoogleDrivePublishStepValidator extends StepValidatorImpl {
    
    @Override
    public void validate(KickstartModelDefinition modelDefinition, Model model, 
            ProcessScopeState processScopeState, StepValidationConfig config, List<StepValidationError> errors) {
        
        validateGoogleDrivePublishSteps(modelDefinition.getSteps(), errors);
    }
    
    protected void validateGoogleDrivePublishSteps(List<StepDefinition> steps, List<StepValidationError> errors) {
        for (StepDefinition step : steps) {
            if (step instanceof GoogleDrivePublishStepDefinition) {
                GoogleDrivePublishStepDefinition googleDriveStep = (GoogleDrivePublishStepDefinition) step;
                // Only a null path is reported; an empty string path passes this check.
                if (googleDriveStep.getPath() == null) {
                    addError(errors, ErrorCodes.GOOGLE_DRIVE_PUBLISH_STEP_NO_DESTINATION, googleDriveStep);
                }
                
                // With any source other than "process", a content container field with a non-blank
                // id is required. Example: such a source with no container field gives the
                // no-content error, while source "process" skips the content check entirely.
                if (googleDriveStep.getSource() != null) {
                    if (!"process".equals(googleDriveStep.getSource())) {
                    
                        if (googleDriveStep.getContentContainerField() == null || StringUtils.isBlank(googleDriveStep.getContentContainerField().getId())) {
                            addError(errors, ErrorCodes.GOOGLE_DRIVE_PUBLISH_STEP_NO_CONTENT, googleDriveStep);
                        }
                    }
                    
                } else {
                    // Without a source, leaving out the container field is allowed. Only a field
                    // that is present but has a null, empty or whitespace-only id is reported.
                    if (googleDriveStep.getContentContainerField() != null && StringUtils.isBlank(googleDriveStep.getContentContainerField().getId())) {
                        addError(errors, ErrorCodes.GOOGLE_DRIVE_PUBLISH_STEP_NO_CONTENT, googleDriveStep);
                    }
                }
                
            } else if (step instanceof HumanStepDefinition) {
                HumanStepDefinition humanStep = (HumanStepDefinition) step;
                // Overdue steps are searched recursively with the same error list, and a null or
                // empty list is skipped.
                if (CollectionUtils.isNotEmpty(humanStep.getOverdueSteps())) {
                    validateGoogleDrivePublishSteps(humanStep.getOverdueSteps(), errors);
                }
                
            } else if (step instanceof ChoiceStepDefinition) {
                ChoiceStepDefinition choiceStep = (ChoiceStepDefinition) step;
                
                // Each choice branch with steps is searched recursively, so publish steps at any
                // nesting depth of choices and overdue lists are checked.
                for (ChoiceContainer choiceContainer : choiceStep.getChoices()) {
                    if (CollectionUtils.isNotEmpty(choiceContainer.getSteps())) {
                        validateGoogleDrivePublishSteps(choiceContainer.getSteps(), errors);
                    }
                }
            }
        }
    }
    
}
