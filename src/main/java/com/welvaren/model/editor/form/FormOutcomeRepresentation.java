/*
 * Jackson bean for one outcome button: a string id and a name, each stored and read through its
 * own accessor, with unknown JSON properties skipped on read.
 */
package com.welvaren.model.editor.form;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A button that completes a form with a named outcome.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FormOutcomeRepresentation {

    protected String id;
    protected String name;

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
}
