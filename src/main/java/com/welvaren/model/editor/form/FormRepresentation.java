/*
 * Mutable Jackson bean for a form model that ties three plain text values to a nested definition.
 * The definition is held by reference and returned as is, so changes made through the returned
 * object show here. Unknown JSON properties are skipped on read.
 */
package com.welvaren.model.editor.form;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A form model: its id, name, description and definition.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FormRepresentation {

    /**
     * Boxed Long, so the id stays null when the JSON has none, instead of defaulting to zero as a
     * primitive would.
     */
    protected Long id;
    protected String name;
    protected String description;
    protected FormDefinitionRepresentation formDefinition;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public FormDefinitionRepresentation getFormDefinition() {
        return formDefinition;
    }

    public void setFormDefinition(FormDefinitionRepresentation formDefinition) {
        this.formDefinition = formDefinition;
    }
}
