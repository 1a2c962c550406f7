package com.welvaren.model.editor.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An entity of a data model: a table (or repository type) and its attributes. Serializable
 * because process variables keep it (see VariableEntityWrapper).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataModelEntityRepresentation implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String id;
    protected String name;
    protected String description;
    protected String tableName;
    protected List<DataModelAttributeRepresentation> attributes = new ArrayList<DataModelAttributeRepresentation>();

    /**
     * Returns the attribute with the given name, or null.
     */
    public DataModelAttributeRepresentation findAttribute(String attributeName) {
        if (attributes != null && attributeName != null) {
            for (DataModelAttributeRepresentation attribute : attributes) {
                if (attributeName.equals(attribute.getName())) {
                    return attribute;
                }
            }
        }
        return null;
    }

    /**
     * The attribute that identifies a stored entity: the first one that is a primary key or an
     * identity column, or null when there is none.
     */
    public DataModelAttributeRepresentation findStoreAttribute() {
        if (attributes != null) {
            for (DataModelAttributeRepresentation attribute : attributes) {
                if (attribute.isPrimaryKey() || attribute.isIdentity()) {
                    return attribute;
                }
            }
        }
        return null;
    }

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<DataModelAttributeRepresentation> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<DataModelAttributeRepresentation> attributes) {
        this.attributes = attributes;
    }
}
