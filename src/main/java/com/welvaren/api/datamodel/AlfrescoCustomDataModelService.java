/*
 * Declares a contract for custom data model entities: turning a named variable value into a
 * variable entity wrapper, mapping one attribute value to a JSON object node, and storing an
 * entity built from attribute mappings, which returns a String.
 */
package com.welvaren.api.datamodel;

import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;
import com.welvaren.model.editor.datamodel.DataModelEntityRepresentation;
import com.welvaren.runtime.activiti.bean.datamodel.AttributeMappingWrapper;
import com.welvaren.variable.VariableEntityWrapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

public interface AlfrescoCustomDataModelService {

  VariableEntityWrapper getVariableEntity(String variableName, String variableValue, String dataModelType, DataModelEntityRepresentation entityObject);

  ObjectNode getMappedValue(DataModelEntityRepresentation entityObject, String attributeName, Object value);

  String storeEntity(List<AttributeMappingWrapper> wrappers, DataModelEntityRepresentation targetEntityObject, DataModelDefinitionRepresentation model);

}
