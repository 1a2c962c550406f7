/*
 * Plain bean for one form reachable in a process scope: id, name, description, its field and
 * outcome lists, and a separate list of fields that act as process variables. The full form
 * definition is kept for server use, but Jackson leaves it out, so clients see only the broken-out
 * fields and outcomes.
 */
package com.welvaren.model.editor.scope;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.form.FormOutcomeRepresentation;

import java.util.ArrayList;
import java.util.List;

/** A form in scope: its fields, outcomes and the fields that become process variables. */
public class FormScopeRepresentation {

    private Long id;

    private String name;

    private String description;

    /**
     * Not serialized, so JSON holds the fields and outcomes but never the whole definition.
     */
    @JsonIgnore
    private FormDefinitionRepresentation formDefinition;

    /**
     * No initial value: fields and outcomes stay null until set, unlike fieldVariables.
     */
    private List<FormFieldRepresentation> fields;

    private List<FormOutcomeRepresentation> outcomes;

    /**
     * Starts empty so addFieldVariable can append at once.
     */
    private List<FormFieldRepresentation> fieldVariables = new ArrayList<>();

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

    public List<FormFieldRepresentation> getFields() {
        return fields;
    }

    public void setFields(List<FormFieldRepresentation> fields) {
        this.fields = fields;
    }

    public List<FormOutcomeRepresentation> getOutcomes() {
        return outcomes;
    }

    public void setOutcomes(List<FormOutcomeRepresentation> outcomes) {
        this.outcomes = outcomes;
    }

    public List<FormFieldRepresentation> getFieldVariables() {
        return fieldVariables;
    }

    public void setFieldVariables(List<FormFieldRepresentation> fieldVariables) {
        this.fieldVariables = fieldVariables;
    }

    /**
     * Appends without a duplicate check; after setFieldVariables(null) this call throws a
     * NullPointerException.
     */
    public void addFieldVariable(FormFieldRepresentation field) {
        fieldVariables.add(field);
    }
}
