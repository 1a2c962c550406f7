package com.welvaren.variable;

import com.welvaren.model.editor.form.FormFieldRepresentation;

/**
 * A variable value together with the form field it was entered in, for rendering.
 */
public class FormVariableValueWrapper {

    protected FormFieldRepresentation formFieldRepresentation;
    protected Object variableValue;

    public FormVariableValueWrapper(FormFieldRepresentation formFieldRepresentation, Object variableValue) {
        this.formFieldRepresentation = formFieldRepresentation;
        this.variableValue = variableValue;
    }

    public FormFieldRepresentation getFormFieldRepresentation() {
        return formFieldRepresentation;
    }

    public Object getVariableValue() {
        return variableValue;
    }
}
