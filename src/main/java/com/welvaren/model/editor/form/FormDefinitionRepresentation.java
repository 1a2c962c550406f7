package com.welvaren.model.editor.form;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The definition of a form: its fields (containers hold further fields), outcomes and variables.
 * Stored as JSON; properties this class does not name are kept in
 * {@link #getAdditionalProperties()} and written back unchanged.
 */
public class FormDefinitionRepresentation {

    protected Long id;
    protected String name;
    protected List<FormFieldRepresentation> fields;
    protected List<FormOutcomeRepresentation> outcomes;
    protected List<FormVariableRepresentation> variables;
    protected boolean gridsterForm;
    protected Map<String, String> customFieldTemplates = new HashMap<String, String>();
    protected Map<String, FieldValueInfo> customFieldsValueInfo = new HashMap<String, FieldValueInfo>();
    protected Map<String, Object> additionalProperties = new LinkedHashMap<String, Object>();

    /**
     * All fields of the form, depth first: each container is listed and then the fields of its
     * columns.
     */
    public List<FormFieldRepresentation> listAllFields() {
        List<FormFieldRepresentation> allFields = new ArrayList<FormFieldRepresentation>();
        collectFields(fields, allFields);
        return allFields;
    }

    protected void collectFields(List<FormFieldRepresentation> fieldsToAdd, List<FormFieldRepresentation> allFields) {
        if (fieldsToAdd != null) {
            for (FormFieldRepresentation field : fieldsToAdd) {
                allFields.add(field);
                if (field instanceof ContainerRepresentation) {
                    Map<String, List<FormFieldRepresentation>> columns = ((ContainerRepresentation) field).getFields();
                    if (columns != null) {
                        for (List<FormFieldRepresentation> columnFields : columns.values()) {
                            collectFields(columnFields, allFields);
                        }
                    }
                }
            }
        }
    }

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

    /**
     * Never null: a form without variables gives an empty list.
     */
    public List<FormVariableRepresentation> getVariables() {
        if (variables == null) {
            variables = new ArrayList<FormVariableRepresentation>();
        }
        return variables;
    }

    public void setVariables(List<FormVariableRepresentation> variables) {
        this.variables = variables;
    }

    public boolean isGridsterForm() {
        return gridsterForm;
    }

    public void setGridsterForm(boolean gridsterForm) {
        this.gridsterForm = gridsterForm;
    }

    /**
     * Templates of the custom field types the form uses, by custom type.
     */
    public Map<String, String> getCustomFieldTemplates() {
        return customFieldTemplates;
    }

    public void setCustomFieldTemplates(Map<String, String> customFieldTemplates) {
        this.customFieldTemplates = customFieldTemplates;
    }

    /**
     * Value information of the custom field types the form uses, by custom type.
     */
    public Map<String, FieldValueInfo> getCustomFieldsValueInfo() {
        return customFieldsValueInfo;
    }

    public void setCustomFieldsValueInfo(Map<String, FieldValueInfo> customFieldsValueInfo) {
        this.customFieldsValueInfo = customFieldsValueInfo;
    }

    /**
     * The JSON properties of the form that this class does not name.
     */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        additionalProperties.put(name, value);
    }
}
