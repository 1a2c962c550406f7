package com.welvaren.model.editor.validation;

/**
 * A problem found in a step of a step-based model; the activity id is the step id.
 */
public class StepValidationError extends ValidationError {
}
