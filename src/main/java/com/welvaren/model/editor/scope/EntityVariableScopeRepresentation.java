/*
 * Plain bean describing a variable bound to a data-model entity; besides the entity name, data
 * model id and mapped variable name it holds an attribute list that starts empty and grows through
 * addAttribute.
 */
package com.welvaren.model.editor.scope;

import java.util.ArrayList;
import java.util.List;

/** A variable holding a data-model entity, with the entity's attributes. */
public class EntityVariableScopeRepresentation {

    private String entityName;

    private Long mappedDataModel;

    private String mappedVariableName;

    /**
     * Starts as an empty list so addAttribute works without a prior setter call; after
     * setAttributes(null), addAttribute throws a NullPointerException.
     */
    private List<EntityAttributeScopeRepresentation> attributes = new ArrayList<>();

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getMappedDataModel() {
        return mappedDataModel;
    }

    public void setMappedDataModel(Long mappedDataModel) {
        this.mappedDataModel = mappedDataModel;
    }

    public String getMappedVariableName() {
        return mappedVariableName;
    }

    public void setMappedVariableName(String mappedVariableName) {
        this.mappedVariableName = mappedVariableName;
    }

    public List<EntityAttributeScopeRepresentation> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<EntityAttributeScopeRepresentation> attributes) {
        this.attributes = attributes;
    }

    /**
     * Appends with no duplicate check, so the same attribute added twice is listed twice.
     */
    public void addAttribute(EntityAttributeScopeRepresentation attribute) {
        attributes.add(attribute);
    }
}
