package com.welvaren.service.editor.kickstart.validation.validator;

import com.welvaren.domain.editor.Model;
import com.welvaren.model.editor.kickstart.KickstartModelDefinition;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.model.editor.validation.StepValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.kickstart.validation.StepValidationConfig;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.List;

/**
 * Base of the step validators: each checks one kind of step and appends what it finds to the
 * error list.
 */
public abstract class StepValidatorImpl {

    public abstract void validate(KickstartModelDefinition modelDefinition, Model model, ProcessScopeState processScopeState,
            StepValidationConfig config, List<StepValidationError> errors);

    protected void addError(List<StepValidationError> errors, ErrorCodes errorCode, StepDefinition step) {
        addError(errors, errorCode.getCode(), step, errorCode.getMessage());
    }

    protected void addError(List<StepValidationError> errors, String code, StepDefinition step, String message) {
        addError(errors, code, step != null ? step.getId() : null, step != null ? step.getName() : null, message);
    }

    /**
     * An error on a part of the model that is not a step; the target stands in for the step id.
     */
    protected void addError(List<StepValidationError> errors, ErrorCodes errorCode, String target) {
        addError(errors, errorCode.getCode(), target, null, errorCode.getMessage());
    }

    private void addError(List<StepValidationError> errors, String code, String activityId, String activityName, String message) {
        StepValidationError error = new StepValidationError();
        error.setProblem(code);
        error.setDefaultDescription(message);
        error.setActivityId(activityId);
        error.setActivityName(activityName);
        errors.add(error);
    }
}
