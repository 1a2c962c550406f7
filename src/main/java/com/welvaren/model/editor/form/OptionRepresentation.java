/*
 * Jackson bean for one option, holding a string id and a name with plain accessors; unknown JSON
 * properties are skipped on read, so extra option data is dropped.
 */
package com.welvaren.model.editor.form;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One option of a choice field.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OptionRepresentation {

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
