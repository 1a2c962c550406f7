/*
 * Gives every editor validator one entry point and shared helpers for recording findings. Callers
 * use the five-argument validate. This base drops the process scope state and passes the rest to
 * the four-argument validate that each subclass writes. Subclasses report through addError and
 * addWarning. These build an EditorProcessValidationError with the shared ErrorBuilder, from
 * either an ErrorCodes value or a free problem key with a default description, and append it to
 * the caller's list. Warnings are the same kind of object with the warning flag set.
 */
package com.welvaren.service.editor.bpmn.validation.validator;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.EditorProcessValidationError;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.List;

import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.Process;
import org.activiti.engine.impl.el.ExpressionManager;

/**
 * Base of the editor validators: the model-level check and the helpers that add errors and
 * warnings, located through {@link ErrorBuilder}.
 */
public abstract class EditorValidatorImpl implements EditorValidator {

    /**
     * One builder per validator instance, created with it; every add helper goes through it.
     */
    protected ErrorBuilder errorBuilder = new ErrorBuilder();

    protected abstract void validate(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings, List<ValidationError> errors);

    /**
     * The scope state is ignored here, so a validator that needs it must override this method
     * rather than the abstract one.
     */
    @Override
    public void validate(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings, List<ValidationError> errors,
            ProcessScopeState processScopeState) {
        validate(bpmnModel, expressionManager, settings, errors);
    }

    protected void addError(List<ValidationError> errors, ErrorCodes error, Process process, BaseElement baseElement) {
        errors.add(errorBuilder.buildError(error, process, baseElement));
    }

    protected void addError(List<ValidationError> errors, String problem, Process process, BaseElement baseElement, String description) {
        errors.add(errorBuilder.buildError(problem, process, baseElement, description));
    }

    /**
     * The warning is built exactly like an error and then flagged. The list keeps errors and
     * warnings in the order they were found, and only the flag tells them apart.
     */
    protected void addWarning(List<ValidationError> errors, ErrorCodes error, Process process, BaseElement baseElement) {
        EditorProcessValidationError warning = errorBuilder.buildError(error, process, baseElement);
        warning.setWarning(true);
        errors.add(warning);
    }

    protected void addWarning(List<ValidationError> errors, String problem, Process process, BaseElement baseElement, String description) {
        EditorProcessValidationError warning = errorBuilder.buildError(problem, process, baseElement, description);
        warning.setWarning(true);
        errors.add(warning);
    }
}
