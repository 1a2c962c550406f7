/*
 * Holds a data model's definition for JSON: a data source kind and id, plus a list of entities
 * that findEntity searches by name. The three data source checks compare dataSourceType with the
 * constants and are hidden from JSON. A type that matches none of the constants, or a null type,
 * makes all three return false.
 */
package com.welvaren.model.editor.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A data model: entities stored in a data source, which is a database (by data source id), the
 * content repository or a custom store.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataModelDefinitionRepresentation {

    /**
     * Possible values of dataSourceType; the checks below match them exactly and case sensitively.
     */
    public static final String DATA_SOURCE_TYPE_DATABASE = "database";
    public static final String DATA_SOURCE_TYPE_ALFRESCO = "alfresco";
    public static final String DATA_SOURCE_TYPE_CUSTOM = "custom";

    protected Long id;
    protected String name;
    protected String description;
    protected String dataSourceType;
    protected Long dataSourceId;
    /**
     * Starts as an empty list, so a new definition has no entities rather than null. setEntities
     * can still store null, which findEntity tolerates.
     */
    protected List<DataModelEntityRepresentation> entities = new ArrayList<DataModelEntityRepresentation>();

    /**
     * Returns the entity with the given name, or null.
     */
    public DataModelEntityRepresentation findEntity(String entityName) {
        // A null list or null name returns null at once. Otherwise names are compared exactly, and
        // with duplicates the first in list order wins: for entities "Order" and "order",
        // findEntity("order") returns the second.
        if (entities != null && entityName != null) {
            for (DataModelEntityRepresentation entity : entities) {
                if (entityName.equals(entity.getName())) {
                    return entity;
                }
            }
        }
        return null;
    }

    @JsonIgnore
    public boolean isDatabaseDataSource() {
        return DATA_SOURCE_TYPE_DATABASE.equals(dataSourceType);
    }

    @JsonIgnore
    public boolean isAlfrescoDataSource() {
        return DATA_SOURCE_TYPE_ALFRESCO.equals(dataSourceType);
    }

    @JsonIgnore
    public boolean isCustomDataSource() {
        return DATA_SOURCE_TYPE_CUSTOM.equals(dataSourceType);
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public Long getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Long dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public List<DataModelEntityRepresentation> getEntities() {
        return entities;
    }

    public void setEntities(List<DataModelEntityRepresentation> entities) {
        this.entities = entities;
    }
}
