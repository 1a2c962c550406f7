package com.welvaren.model.editor.kickstart;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A reference by id and name: a form field, an account or an endpoint.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NamedObject {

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
