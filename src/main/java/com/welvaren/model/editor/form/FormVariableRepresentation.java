/*
 * Jackson bean for one form variable: type is a free string and value an untyped Object, so
 * nothing here checks that the value fits the type. Unknown JSON properties are skipped on read.
 */
package com.welvaren.model.editor.form;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A variable defined on a form (not shown as a field), with its type and value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FormVariableRepresentation {

    protected String id;
    protected String name;
    protected String type;
    /**
     * Typed as Object, so Jackson fills it with whatever kind the JSON holds: string, number,
     * boolean, map, list or null.
     */
    protected Object value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
