package com.welvaren.model.editor.form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A field that holds other fields in columns, keyed by column number ("1", "2", ...). Used for
 * containers and groups.
 */
public class ContainerRepresentation extends FormFieldRepresentation {

    protected Map<String, List<FormFieldRepresentation>> fields = new HashMap<String, List<FormFieldRepresentation>>();

    public Map<String, List<FormFieldRepresentation>> getFields() {
        return fields;
    }

    public void setFields(Map<String, List<FormFieldRepresentation>> fields) {
        this.fields = fields;
    }
}
