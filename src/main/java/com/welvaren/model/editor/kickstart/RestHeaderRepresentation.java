/*
 * One header of a REST call step as a name and value pair; both are plain strings, null when
 * unset, and nothing here rules out duplicate names.
 */
package com.welvaren.model.editor.kickstart;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A header of a REST call.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RestHeaderRepresentation {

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
