/*
 * Validates get-metadata and put-metadata steps anywhere in the step tree and checks that the
 * variables and form fields they reference exist in the process scope. validate passes the
 * top-level steps and the scope state to validateAlfrescoGetMetaDataSteps. That method handles
 * both step kinds and recurses into overdue lists and choice branches. Both kinds go through
 * validateMetadata, which checks the user and input source and then calls the mapping and
 * input-source scope checks. Errors are only appended to the caller's list.
 */
package com.welvaren.service.editor.kickstart.validation.validator.impl;

import com.welvaren.domain.editor.Model;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.form.MetaPropertyRepresentation;
import com.welvaren.model.editor.kickstart.AlfrescoBaseMetadataStepDefinition;
import com.welvaren.model.editor.kickstart.AlfrescoGetMetaDataStepDefinition;
import com.welvaren.model.editor.kickstart.AlfrescoPutMetaDataStepDefinition;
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

public class AlfrescoMetaDataStepValidator extends StepValidatorImpl {

    @Override
    public void validate(KickstartModelDefinition modelDefinition, Model model, ProcessScopeState processScopeState, StepValidationConfig stepValidationConfig, List<StepValidationError> errors) {
        validateAlfrescoGetMetaDataSteps(modelDefinition.getSteps(), errors, processScopeState);
    }

    protected void validateAlfrescoGetMetaDataSteps(List<StepDefinition> steps, List<StepValidationError> errors, ProcessScopeState processScopeState) {

        // Validate the parameters of each alfresco task
        for (StepDefinition step : steps) {
            if (step instanceof AlfrescoGetMetaDataStepDefinition) {
                // Get and put steps share one routine and differ only in the pair of error codes
                // passed in.
                validateMetadata(errors, processScopeState, step, ErrorCodes.GET_METADATA_STEP_NO_USER, ErrorCodes.GET_METADATA_STEP_NO_DESTINATION);
            } else if (step instanceof AlfrescoPutMetaDataStepDefinition) {
                validateMetadata(errors, processScopeState, step, ErrorCodes.PUT_METADATA_STEP_NO_USER, ErrorCodes.PUT_METADATA_STEP_NO_DESTINATION);
            } else if (step instanceof HumanStepDefinition) {
                HumanStepDefinition humanTask = (HumanStepDefinition) step;
                if (CollectionUtils.isNotEmpty(humanTask.getOverdueSteps())) {
                    // Overdue steps are validated against the same scope state as the top-level
                    // steps.
                    validateAlfrescoGetMetaDataSteps(humanTask.getOverdueSteps(), errors, processScopeState);
                }

            } else if (step instanceof ChoiceStepDefinition) {
                ChoiceStepDefinition gatewayStep = (ChoiceStepDefinition) step;
                for (ChoiceContainer choiceContainer : gatewayStep.getChoices()) {
                    if (CollectionUtils.isNotEmpty(choiceContainer.getSteps())) {
                        // Branches with null or empty step lists are skipped. Non-empty branches
                        // are checked against the same scope state.
                        validateAlfrescoGetMetaDataSteps(choiceContainer.getSteps(), errors, processScopeState);
                    }
                }
            }
        }

    }

    /**
     * The cast relies on callers passing only get or put steps, which both reach this code as the
     * common base metadata type.
     */
    private void validateMetadata(List<StepValidationError> errors, ProcessScopeState processScopeState, StepDefinition step, ErrorCodes errNoUser, ErrorCodes errNoDestination) {
        AlfrescoBaseMetadataStepDefinition getMetadataStep = (AlfrescoBaseMetadataStepDefinition) step;
        // Same user rule as the other publish-as checks: type exactly "user" with no user name and
        // no user field gives errNoUser. A null type skips the check.
        if (StringUtils.equals(getMetadataStep.getPublishAsType(), "user") &&
                StringUtils.isEmpty(getMetadataStep.getUser()) && getMetadataStep.getUserField() == null) {
            addError(errors, errNoUser, getMetadataStep);
        }

        // A null input source is reported under errNoDestination, and the scope check below is
        // then skipped. So a step gets either this error or a scope check, never both.
        if (getMetadataStep.getInputSourceField() == null) {
            addError(errors, errNoDestination, getMetadataStep);
        }

        // Null column definitions skip the mapping check, and an empty list yields no errors.
        if (getMetadataStep.getMetaDataColumnDefinitions() != null) {
            validateMetadataMapping(errors, step, processScopeState, getMetadataStep.getMetaDataColumnDefinitions());
        }

        if (getMetadataStep.getInputSourceField() != null) {
            validateInputSourceField(errors, step, processScopeState, getMetadataStep.getInputSourceField());
        }

    }

    protected void validateMetadataMapping(List<StepValidationError> errors, StepDefinition metadataStep, ProcessScopeState conditionScopeState, List<MetaPropertyRepresentation> metaDataMapping) {
        for (MetaPropertyRepresentation mapping : metaDataMapping) {

            // A mapping with neither a process variable nor a form field stays null and is not
            // checked.
            String processVariableName = null;
            if (mapping.getProcessVariable() != null) {
                processVariableName = mapping.getProcessVariable().getId();
            }

            // When both are set, the form field id wins. Example: process variable "amount" and
            // form field "total" means "total" is looked up.
            if (mapping.getFormField() != null) {
                processVariableName = mapping.getFormField().getId();
            }

            // The name passes if the scope holds it either as a process variable or as a form
            // field.
            if (processVariableName != null && !conditionScopeState.hasVariable(processVariableName) && !conditionScopeState.hasFormField(processVariableName)) {
                // The error message is built by inserting the missing name into the code's message
                // template. It is recorded through the addError overload that takes the code
                // string and the text.
                String message = String.format(ErrorCodes.VARIABLE_MAPPING_INVALID.getMessage(), processVariableName);
                addError(errors, ErrorCodes.VARIABLE_MAPPING_INVALID.getCode(), metadataStep, message);
            }
        }
    }

    protected void validateInputSourceField(List<StepValidationError> errors, StepDefinition metadataStep, ProcessScopeState conditionScopeState, FormFieldRepresentation formFieldRepresentation) {
        // The lookup uses the field's id, but the message reports its name. The null guard lets
        // this protected method be called directly with no field.
        if (formFieldRepresentation != null && !conditionScopeState.hasVariable(formFieldRepresentation.getId()) && !conditionScopeState.hasFormField(formFieldRepresentation.getId())) {
            String message = String.format(ErrorCodes.INPUT_SOURCE_FIELD_INVALID.getMessage(), formFieldRepresentation.getName());
            addError(errors, ErrorCodes.INPUT_SOURCE_FIELD_INVALID.getCode(), metadataStep, message);
        }
    }


}
