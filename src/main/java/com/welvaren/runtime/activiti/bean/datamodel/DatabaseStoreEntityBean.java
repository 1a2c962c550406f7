/*
 * Stores mapped attribute values as a database entity through the runtime data model service and
 * records the entity's store attribute value as the key of a process variable. The returned JSON
 * node is searched for the attribute that the matching entity marks as its store attribute. That
 * value is converted to a Long, Double or String before the shared base method wraps it.
 */
package com.welvaren.runtime.activiti.bean.datamodel;

import com.welvaren.model.editor.datamodel.DataModelAttributeRepresentation;
import com.welvaren.service.runtime.AlfrescoRuntimeDataModelService;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DatabaseStoreEntityBean extends BaseStoreEntityStrategy implements StoreEntityBeanStrategy {

    private final AlfrescoRuntimeDataModelService alfrescoRuntimeDataModelService;

    @Autowired
    public DatabaseStoreEntityBean(AlfrescoRuntimeDataModelService alfrescoRuntimeDataModelService) {
        this.alfrescoRuntimeDataModelService = alfrescoRuntimeDataModelService;
    }

    @Override
    public void storeBean(List<AttributeMappingWrapper> attributeDefinitionsAndValues, StorageContext storageContext, DelegateExecution execution) {
        // The key is read from the node returned by this store call, not from the attribute values
        // passed in.
        JsonNode entityNode = alfrescoRuntimeDataModelService.storeDatabaseEntity(attributeDefinitionsAndValues,
                storageContext.getMatchingEntity(), storageContext.getDataModel());

        setStoredEntityVariable(entityNode, storageContext, execution);
    }

    /**
     * Overloads the base method; it sets nothing when no variable name is mapped, the entity has
     * no store attribute, or the node lacks that attribute or holds JSON null.
     */
    protected void setStoredEntityVariable(JsonNode entityNode, StorageContext storageContext, DelegateExecution execution) {
        String variableName = storageContext.extractVariableName();
        if (StringUtils.isNotEmpty(variableName)) {
            DataModelAttributeRepresentation storeAttribute = storageContext.getMatchingEntity().findStoreAttribute();
            if (storeAttribute != null) {
                // For example, a number store attribute named id and a returned node {"id": 7}
                // give the key 7L.
                JsonNode keyValueNode = entityNode.get(storeAttribute.getName());
                if (keyValueNode != null && !keyValueNode.isNull()) {
                    Object keyValue = evaluateKeyValue(storeAttribute, keyValueNode);
                    setStoredEntityVariable(variableName, keyValue, execution, storageContext.getMatchingEntity());
                }
            }
        }
    }

    /**
     * Number attributes become a Double when the node is a double and a Long otherwise, so 42
     * gives 42L and 4.5 gives 4.5. Other attributes use the node's text value, so a text value abc
     * becomes abc without quotes.
     */
    Object evaluateKeyValue(DataModelAttributeRepresentation attribute, JsonNode keyValueNode) {
        Object keyValue;
        if (attribute.isNumber()) {
            if (keyValueNode.isDouble()) {
                keyValue = keyValueNode.asDouble();
            } else {
                keyValue = keyValueNode.asLong();
            }
        } else {
            keyValue = keyValueNode.asText();
        }
        return keyValue;
    }

}
