package com.welvaren.model.editor.form;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Maps a property of a file (e.g. "cm:title") to a form field or a process variable, with the
 * type the value gets.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaPropertyRepresentation {

    protected String fileProperty;
    protected String propertyType;
    protected String propertyValueType;
    protected Reference formField;
    protected Reference processVariable;

    public String getFileProperty() {
        return fileProperty;
    }

    public void setFileProperty(String fileProperty) {
        this.fileProperty = fileProperty;
    }

    public String getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(String propertyType) {
        this.propertyType = propertyType;
    }

    public String getPropertyValueType() {
        return propertyValueType;
    }

    public void setPropertyValueType(String propertyValueType) {
        this.propertyValueType = propertyValueType;
    }

    public Reference getFormField() {
        return formField;
    }

    public void setFormField(Reference formField) {
        this.formField = formField;
    }

    public Reference getProcessVariable() {
        return processVariable;
    }

    public void setProcessVariable(Reference processVariable) {
        this.processVariable = processVariable;
    }

    /**
     * A form field or process variable, by id and name. Other properties of the referenced object
     * are not kept.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Reference {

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
}
