/*
 * One JSON request property of a REST call: its name, a type given as a free string, and its value
 * taken either as literal text or from a referenced form field. Both sources can be set at once,
 * and nothing here picks between them.
 */
package com.welvaren.model.editor.kickstart;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A property of a REST call's JSON request: a fixed value or a form field's value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RestRequestMappingRepresentation {

    protected String jsonPropertyName;
    protected String jsonPropertyType;
    /**
     * Held as text whatever jsonPropertyType says; no conversion to that type happens in this
     * class.
     */
    protected String jsonPropertyValue;
    protected NamedObject jsonPropertyValueFormField;

    public String getJsonPropertyName() {
        return jsonPropertyName;
    }

    public void setJsonPropertyName(String jsonPropertyName) {
        this.jsonPropertyName = jsonPropertyName;
    }

    public String getJsonPropertyType() {
        return jsonPropertyType;
    }

    public void setJsonPropertyType(String jsonPropertyType) {
        this.jsonPropertyType = jsonPropertyType;
    }

    public String getJsonPropertyValue() {
        return jsonPropertyValue;
    }

    public void setJsonPropertyValue(String jsonPropertyValue) {
        this.jsonPropertyValue = jsonPropertyValue;
    }

    public NamedObject getJsonPropertyValueFormField() {
        return jsonPropertyValueFormField;
    }

    public void setJsonPropertyValueFormField(NamedObject jsonPropertyValueFormField) {
        this.jsonPropertyValueFormField = jsonPropertyValueFormField;
    }

}
