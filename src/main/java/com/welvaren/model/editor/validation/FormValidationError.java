/*
 * Adds the concerned field's id and name to the common validation error; both are set separately
 * and stay null until then.
 */
package com.welvaren.model.editor.validation;

/** A problem found in a form's fields. */
public class FormValidationError extends ValidationError {

    private String fieldId;

    private String fieldName;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
