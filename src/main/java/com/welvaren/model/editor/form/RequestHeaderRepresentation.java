package com.welvaren.model.editor.form;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A request header of a REST field: its value may hold ${fieldId} expressions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestHeaderRepresentation {

    protected String name;
    protected String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
