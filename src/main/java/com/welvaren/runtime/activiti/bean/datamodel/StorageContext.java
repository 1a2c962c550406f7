/*
 * Holds what a store step needs, as filled in by StorageContextLoader: the entity-attribute
 * mapping element, the data model, the matching entity and the attribute mapping elements.
 * extractVariableName reads the target process variable name from the mapping element's modeler
 * attributes.
 */
package com.welvaren.runtime.activiti.bean.datamodel;

import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;
import com.welvaren.model.editor.datamodel.DataModelEntityRepresentation;

import java.util.List;

import org.activiti.bpmn.model.ExtensionElement;
import org.apache.commons.lang3.StringUtils;

public class StorageContext {

    public static final String MAPPED_VARIABLE_NAME_KEY = "mapped-variable-name";

    /**
     * Has no getter and is read only by extractVariableName, so it must be set before that call or
     * a NullPointerException follows.
     */
    private ExtensionElement mappingElement;
    private DataModelDefinitionRepresentation dataModel;
    private DataModelEntityRepresentation matchingEntity;
    private List<ExtensionElement> attributeMappingElements;

    public DataModelDefinitionRepresentation getDataModel() {
        return dataModel;
    }

    public DataModelEntityRepresentation getMatchingEntity() {
        return matchingEntity;
    }

    public List<ExtensionElement> getAttributeMappingElements() {
        return attributeMappingElements;
    }

    public void setMappingElement(ExtensionElement mappingElement) {
        this.mappingElement = mappingElement;
    }

    public void setDataModel(DataModelDefinitionRepresentation dataModel) {
        this.dataModel = dataModel;
    }

    public void setMatchingEntity(DataModelEntityRepresentation matchingEntity) {
        this.matchingEntity = matchingEntity;
    }

    public void setAttributeMappingElements(List<ExtensionElement> attributeMappingElements) {
        this.attributeMappingElements = attributeMappingElements;
    }

    public String extractVariableName() {
        // Both attributes are read in the modeler namespace, and a missing attribute is treated
        // like an empty one.
        String newVariableName = mappingElement.getAttributeValue("http://welvaren.com/modeler",
                "newVariableName");
        String mappedVariableName = mappingElement.getAttributeValue("http://welvaren.com/modeler",
                MAPPED_VARIABLE_NAME_KEY);
        String variableName = null;
        // A non-empty newVariableName wins over mapped-variable-name; with both empty the result
        // is null, which the shown callers treat as no variable to set.
        if (StringUtils.isNotEmpty(newVariableName)) {
            variableName = newVariableName;
        } else if (StringUtils.isNotEmpty(mappedVariableName)) {
            variableName = mappedVariableName;
        }

        return variableName;
    }
}
