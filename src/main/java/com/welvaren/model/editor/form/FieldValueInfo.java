package com.welvaren.model.editor.form;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * For a custom field type: which property holds the field's value and of what type it is.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FieldValueInfo {

    protected String value;
    protected String type;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
