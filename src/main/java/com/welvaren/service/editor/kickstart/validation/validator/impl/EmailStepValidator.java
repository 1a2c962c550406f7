/*
 * Checks every email step in the model, including those reached through human-step overdue lists
 * and choice branches, for body text and a usable recipient. validateEmailSteps recurses into
 * those nested lists with the same error list, so errors from every depth are collected together.
 * The model, scope state and config are not read.
 */
package com.welvaren.service.editor.kickstart.validation.validator.impl;

import com.welvaren.domain.editor.Model;
import com.welvaren.model.editor.kickstart.ChoiceContainer;
import com.welvaren.model.editor.kickstart.ChoiceStepDefinition;
import com.welvaren.model.editor.kickstart.EmailStepDefinition;
import com.welvaren.model.editor.kickstart.EmailStepMultiUserRecipient;
import com.welvaren.model.editor.kickstart.EmailStepRecipient;
import com.welvaren.model.editor.kickstart.EmailStepSingleUserRecipient;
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

public class EmailStepValidator extends StepValidatorImpl {
    
    @Override
    public void validate(KickstartModelDefinition modelDefinition, Model model, ProcessScopeState processScopeState, 
            StepValidationConfig config, List<StepValidationError> errors) {
        
        validateEmailSteps(modelDefinition.getSteps(), errors);
    }
    
    protected void validateEmailSteps(List<StepDefinition> steps, List<StepValidationError> errors) {
        for (StepDefinition step : steps) {
            if (step instanceof EmailStepDefinition) {
                EmailStepDefinition emailStep = (EmailStepDefinition) step;
                
                // A null or empty email text gives an error; whitespace-only text passes, since
                // isEmpty does not trim.
                if (StringUtils.isEmpty(emailStep.getEmailText())) {
                    addError(errors, ErrorCodes.EMAIL_STEP_NO_EMAIL_TEXT, emailStep);
                }
                
                // A missing recipient is reported as having no user recipient. A process-initiator
                // recipient needs no further data, so it skips every remaining recipient check.
                EmailStepRecipient recipient = emailStep.getRecipient();
                if (recipient == null) {
                    addError(errors, ErrorCodes.EMAIL_STEP_NO_USER_RECIPIENT, emailStep);
                } else if (!recipient.isProcessInitiatorRecipient()) {
                    

                   if (recipient.isSingleUserRecipient()) {
                        EmailStepSingleUserRecipient singleUserRecipient = recipient.asSingleUserRecipient();
                        // A single recipient needs a user or a user field. Example: a user with no
                        // id and no email is invalid, while a user with only an email passes. The
                        // field is checked only when no user is set, and it must carry an id.
                        if (singleUserRecipient.getUser() == null && singleUserRecipient.getUserField() == null) {
                            addError(errors, ErrorCodes.EMAIL_STEP_NO_USER_RECIPIENT, emailStep);
                            
                        } else if (singleUserRecipient.getUser() != null) {
                            if (singleUserRecipient.getUser().getId() == null && singleUserRecipient.getUser().getEmail() == null) {
                                addError(errors, ErrorCodes.EMAIL_STEP_INVALID_USER_RECIPIENT, emailStep);
                            }
                            
                        } else if (singleUserRecipient.getUserField() != null && singleUserRecipient.getUserField().getId() == null) {
                            addError(errors, ErrorCodes.EMAIL_STEP_INVALID_USER_RECIPIENT, emailStep);
                        }
                        
                    } else if (recipient.isMultiUserRecipient()) {
                        EmailStepMultiUserRecipient multiUserRecipient = recipient.asMultiUserRecipient();
                        // A multi-user recipient passes if either the users list or the user
                        // fields list has an entry; both null or empty give one error. A recipient
                        // that is neither single nor multi gets no further check.
                        if (CollectionUtils.isEmpty(multiUserRecipient.getUsers()) && CollectionUtils.isEmpty(multiUserRecipient.getUserFields())) {
                            addError(errors, ErrorCodes.EMAIL_STEP_NO_USERS_RECIPIENT, emailStep);
                        }
                    }
                }
                
            } else if (step instanceof HumanStepDefinition) {
                HumanStepDefinition humanStep = (HumanStepDefinition) step;
                // Overdue steps are validated recursively with the same error list; a null or
                // empty list is skipped.
                if (CollectionUtils.isNotEmpty(humanStep.getOverdueSteps())) {
                    validateEmailSteps(humanStep.getOverdueSteps(), errors);
                }
                
            } else if (step instanceof ChoiceStepDefinition) {
                ChoiceStepDefinition choiceStep = (ChoiceStepDefinition) step;
                
                // Each branch that has steps is validated recursively, so email steps at any
                // nesting depth of choices and overdue lists are reached.
                for (ChoiceContainer choiceContainer : choiceStep.getChoices()) {
                    if (CollectionUtils.isNotEmpty(choiceContainer.getSteps())) {
                        validateEmailSteps(choiceContainer.getSteps(), errors);
                    }
                }
            }
        }
    }
    
}
