/*
 * Builds a StorageContext for an execution's current flow element from its BPMN extension
 * elements. load first fetches the entity-attribute mapping element. It then uses that element's
 * mappedDataModel and mappedEntity attributes to find the data model and the entity within it, and
 * finally collects the attribute mapping child elements. Each step fails fast with an
 * ActivitiIllegalArgumentException naming the current activity id, so a returned context always
 * has all four parts set.
 */
package com.welvaren.runtime.activiti.bean.datamodel;

import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;
import com.welvaren.model.editor.datamodel.DataModelEntityRepresentation;
import com.welvaren.service.runtime.RuntimeDataModelService;

import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.engine.ActivitiIllegalArgumentException;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.delegate.DelegateExecution;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StorageContextLoader {

    protected static final String ENTITY_ATTRIBUTE_MAPPING_KEY = "entity-attribute-mapping";
    protected static final String ATTRIBUTE_ELEMENT_MAPPING_KEY = "attribute-element-mapping";

    private final RepositoryService repositoryService;
    private final RuntimeDataModelService runtimeDataModelService;

    @Autowired
    public StorageContextLoader(RepositoryService repositoryService, RuntimeDataModelService runtimeDataModelService) {
        this.repositoryService = repositoryService;
        this.runtimeDataModelService = runtimeDataModelService;
    }

    public StorageContext load(DelegateExecution execution) {
        StorageContext context = new StorageContext();

        // The mapping element must come first, since the data model, entity and attribute mappings
        // are all read from it.
        ExtensionElement mappingElement = loadMappingElement(execution);
        context.setMappingElement(mappingElement);

        String entityValue = mappingElement.getAttributeValue("http://welvaren.com/modeler",
            "mappedEntity");
        // loadDataModel also rejects an empty entity value, so loadMatchingEntity below is only
        // reached with a non-empty entity name.
        DataModelDefinitionRepresentation dataModel = loadDataModel(mappingElement, entityValue, execution);
        context.setDataModel(dataModel);

        DataModelEntityRepresentation matchingEntity = loadMatchingEntity(dataModel, entityValue, execution);
        context.setMatchingEntity(matchingEntity);

        List<ExtensionElement> attributeMappingElements = loadAttributeMappingElements(mappingElement, execution);
        context.setAttributeMappingElements(attributeMappingElements);

        return context;
    }

    List<ExtensionElement> loadAttributeMappingElements(ExtensionElement mappingElement, DelegateExecution execution) {
        // Child elements are keyed by element name; a missing key and an empty list both count as
        // no mappings.
        List<ExtensionElement> attributeMappingElements = mappingElement.getChildElements().get(
                ATTRIBUTE_ELEMENT_MAPPING_KEY);
        if (CollectionUtils.isEmpty(attributeMappingElements)) {
            throw new ActivitiIllegalArgumentException("No attribute mapping elements found for flow element " + execution.getCurrentActivityId());
        }
        return attributeMappingElements;
    }

    DataModelEntityRepresentation loadMatchingEntity(DataModelDefinitionRepresentation dataModel, String entityValue, DelegateExecution execution) {
        // The entity name comes from the mapping element's mappedEntity attribute and is looked up
        // only within the loaded data model.
        DataModelEntityRepresentation matchingEntity = dataModel.findEntity(entityValue);
        if (matchingEntity == null) {
            throw new ActivitiIllegalArgumentException("Data model entity not found for flow element " + execution.getCurrentActivityId());
        }
        return matchingEntity;
    }

    DataModelDefinitionRepresentation loadDataModel(ExtensionElement mappingElement, String entityValue, DelegateExecution execution) {
        String dataModelId = mappingElement.getAttributeValue("http://welvaren.com/modeler",
                "mappedDataModel");
        // The id must be non-empty and numeric per NumberUtils.isNumber before the Long
        // conversion; for example "12" becomes data model id 12L, while an empty id or entity
        // value fails here.
        if (StringUtils.isEmpty(dataModelId) || StringUtils.isEmpty(entityValue) || !NumberUtils.isNumber(dataModelId)) {
            throw new ActivitiIllegalArgumentException("Invalid mapping configuration for flow element " + execution.getCurrentActivityId());
        }

        DataModelDefinitionRepresentation dataModel = runtimeDataModelService.getDataModelDefinition(Long.valueOf(dataModelId));
        // A numeric id with no matching definition is reported separately from a malformed
        // configuration.
        if (dataModel == null) {
            throw new ActivitiIllegalArgumentException("Data model not found for flow element " + execution.getCurrentActivityId());
        }

        return dataModel;
    }

    ExtensionElement loadMappingElement(DelegateExecution execution) {
        // The model is found by the execution's process definition id and the flow element by the
        // current activity id, so the mapping read is always that of the activity being executed.
        BpmnModel bpmnModel = repositoryService.getBpmnModel(execution.getProcessDefinitionId());
        FlowElement flowElement = bpmnModel.getFlowElement(execution.getCurrentActivityId());

        if (flowElement == null) {
            throw new ActivitiIllegalArgumentException("Can't store entity because flow element can not be found in the process definition " + execution.getCurrentActivityId());
        }

        List<ExtensionElement> mappingElements = flowElement.getExtensionElements().get(ENTITY_ATTRIBUTE_MAPPING_KEY);
        if (CollectionUtils.isEmpty(mappingElements)) {
            throw new ActivitiIllegalArgumentException("No mapping elements found for flow element " + execution.getCurrentActivityId());
        }

        // Only the first entity-attribute mapping element is used; any further ones are ignored.
        return mappingElements.get(0);
    }

}
