/*
 * Routes three validate overloads to one abstract check of the fields. The four-argument call
 * passes a null process scope to the five-argument one. By default that method ignores the
 * variables and scope and calls the abstract field-only check. A subclass that needs variables or
 * scope overrides the five-argument method and must cope with a null scope. addError turns a
 * problem key and default description into a FormValidationError appended to the caller's list.
 */
package com.welvaren.service.editor.form.validator;

import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.form.FormVariableRepresentation;
import com.welvaren.model.editor.validation.FormValidationError;
import com.welvaren.service.editor.form.validation.FormValidationConfig;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.List;

/**
 * Base of the form field validators. A validator checks the fields alone, or also against the
 * form's variables and the process scope; by default the latter runs the former.
 */
public abstract class FormValidatorImpl {

    public abstract void validate(List<FormFieldRepresentation> formFields, FormValidationConfig config, List<FormValidationError> errors);

    public void validate(List<FormFieldRepresentation> formFields, List<FormVariableRepresentation> formVariables, ProcessScopeState processScopeState,
            FormValidationConfig config, List<FormValidationError> errors) {
        validate(formFields, config, errors);
    }

    public void validate(List<FormFieldRepresentation> formFields, List<FormVariableRepresentation> formVariables, FormValidationConfig config,
            List<FormValidationError> errors) {
        validate(formFields, formVariables, null, config, errors);
    }

    protected void addError(List<FormValidationError> errors, String problem, FormFieldRepresentation field, String description) {
        FormValidationError error = new FormValidationError();
        error.setProblem(problem);
        error.setDefaultDescription(description);
        // A null field gives a form-level error with no field id or name set.
        if (field != null) {
            error.setFieldId(field.getId());
            error.setFieldName(field.getName());
        }
        errors.add(error);
    }
}
