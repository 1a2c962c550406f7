/*
 * Describes one attribute for JSON and for Java serialization. The four type checks compare the
 * type string with the constants, and @JsonIgnore keeps them from being written as extra boolean
 * properties. Unknown JSON properties are skipped on read.
 */
package com.welvaren.model.editor.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * An attribute of a data model entity, mapped to a column (mappedName). Its type is one of
 * "string", "number", "double" and "date".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataModelAttributeRepresentation implements Serializable {

    /**
     * Fixed version id, so serialized instances stay readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    public static final String TYPE_STRING = "string";
    public static final String TYPE_NUMBER = "number";
    public static final String TYPE_DOUBLE = "double";
    public static final String TYPE_DATE = "date";

    protected String name;
    protected String description;
    protected String mappedName;
    protected String type;
    /**
     * primaryKey and identity are separate flags. DataModelEntityRepresentation.findStoreAttribute
     * takes the first attribute in list order that has either one set.
     */
    protected boolean primaryKey;
    protected boolean required;
    protected boolean identity;
    /**
     * A wrapper rather than a primitive like the three flags above, so JSON without the property
     * leaves it null instead of false.
     */
    protected Boolean generatedValue;

    @JsonIgnore
    public boolean isString() {
        // The constant is on the left, so a null type gives false instead of throwing. The match
        // is exact, so "String" gives false for all four checks.
        return TYPE_STRING.equals(type);
    }

    @JsonIgnore
    public boolean isNumber() {
        return TYPE_NUMBER.equals(type);
    }

    @JsonIgnore
    public boolean isDouble() {
        return TYPE_DOUBLE.equals(type);
    }

    @JsonIgnore
    public boolean isDate() {
        return TYPE_DATE.equals(type);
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

    public String getMappedName() {
        return mappedName;
    }

    public void setMappedName(String mappedName) {
        this.mappedName = mappedName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isIdentity() {
        return identity;
    }

    public void setIdentity(boolean identity) {
        this.identity = identity;
    }

    /**
     * Whether the database generates the value; null when not known.
     */
    public Boolean getGeneratedValue() {
        return generatedValue;
    }

    public void setGeneratedValue(Boolean generatedValue) {
        this.generatedValue = generatedValue;
    }
}
