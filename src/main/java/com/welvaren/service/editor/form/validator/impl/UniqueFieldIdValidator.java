/*
 * Reports fields whose id repeats an id seen earlier in the same list. Ids are remembered in a set
 * as the list is walked in order, so the first use of an id passes.
 */
package com.welvaren.service.editor.form.validator.impl;

import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.validation.FormValidationError;
import com.welvaren.service.editor.form.validation.FormValidationConfig;
import com.welvaren.service.editor.form.validator.FormValidatorImpl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UniqueFieldIdValidator extends FormValidatorImpl {

    @Override
    public void validate(List<FormFieldRepresentation> formFields, FormValidationConfig config, List<FormValidationError> errors) {
        Set<String> uniqueIds = new HashSet<String>();
        for (FormFieldRepresentation field : formFields) {
            // For ids a, b, a, a this adds two errors, one for each later "a".
            if (uniqueIds.contains(field.getId())) {
                addError(errors, "Field id not unique", field, "Given field id is not unique");
            }
            uniqueIds.add(field.getId());
        }
    }
}
