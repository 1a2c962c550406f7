/*
 * Resolves process variables that a BPMN element maps onto data model entities, wrapping the
 * matching entity row in a VariableEntityWrapper. The public entry points read one kind of
 * extension element ("field-to-variable-mapping", "executionvariables" or
 * "entity-attribute-mapping") from an element and handle either the first mapping that matches a
 * variable name or every mapping. Each mapping handler fetches the variable value, resolves the
 * data model and entity named in the mapping's attributes, then branches on the model's source
 * type: the optional custom service, the Alfresco repository service, or a database data source
 * queried through the entity DAO. storeDatabaseEntity writes entity values back through that same
 * DAO. The class keeps no state of its own besides the injected collaborators.
 */
package com.welvaren.service.runtime;

import com.welvaren.api.datamodel.AlfrescoCustomDataModelService;
import com.welvaren.domain.idm.DataSource;
import com.welvaren.editor.constants.StencilConstants;
import com.welvaren.model.editor.datamodel.DataModelAttributeRepresentation;
import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;
import com.welvaren.model.editor.datamodel.DataModelEntityRepresentation;
import com.welvaren.runtime.activiti.bean.datamodel.AttributeMappingWrapper;
import com.welvaren.service.api.DataSourceService;
import com.welvaren.service.datamodel.DataModelEntityDao;
import com.welvaren.service.exception.InternalServerErrorException;
import com.welvaren.variable.VariableEntityWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.engine.ActivitiException;
import org.activiti.engine.HistoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.history.HistoricVariableInstance;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class AlfrescoRuntimeDataModelService implements StencilConstants {

    private final Logger logger = LoggerFactory.getLogger(AlfrescoRuntimeDataModelService.class);

    @Autowired
    protected RuntimeService runtimeService;

    @Autowired
    protected HistoryService historyService;

    @Autowired
    protected DataSourceService dataSourceService;

    @Autowired
    protected RuntimeDataModelService runtimeDataModelService;

    /**
     * Optional bean, so this field may be null; every branch that uses it checks for null first
     * and logs an error instead of failing.
     */
    @Autowired(required=false)
    protected AlfrescoCustomDataModelService alfrescoCustomDataModelService;

    @Autowired
    @Qualifier("activiti_alfrescoRepoDataModelService")
    protected AlfrescoRepositoryDataModelService alfrescoRepositoryDataModelService;

    @Autowired
    protected DataModelEntityDao dataModelEntityDao;

    @Autowired
    protected ObjectMapper objectMapper;

    /**
     * Returns the wrapper for the first field-to-variable mapping whose mappedVariableName equals
     * variableName. It returns null when the element has no such mappings, when none match, or
     * when the matching mapping resolves to nothing. variableName must not be null, because equals
     * is called on it.
     */
    public VariableEntityWrapper handleFieldToVariableMappingForVariable(String variableName, FlowElement flowElement, 
            Map<String, Object> processVariables, String processInstanceId, boolean historicProcessInstance, String processDefinitionId) {
        
        VariableEntityWrapper variableEntityWrapper = null;
        // The extension map is keyed by element name; a missing key gives null, which
        // CollectionUtils.isEmpty treats the same as an empty list.
        List<ExtensionElement> mappingExtensionElements = flowElement.getExtensionElements().get("field-to-variable-mapping");
        if (CollectionUtils.isEmpty(mappingExtensionElements)) {
            return variableEntityWrapper;
        }

        for (ExtensionElement mappingElement : mappingExtensionElements) {
        	String mappedVariableName = mappingElement.getAttributeValue("http://welvaren.com/modeler", "mappedVariableName");
        	// Only the first matching mapping is used; any later mapping with the same
        	// mappedVariableName is ignored because of the break.
        	if (variableName.equals(mappedVariableName)) {
        		variableEntityWrapper = handleFieldToVariableMapping(mappingElement, flowElement, processVariables, 
         				processInstanceId, historicProcessInstance, processDefinitionId);
         	    break;
         	}
        }
        
        return variableEntityWrapper;
    }

    /**
     * Resolves every field-to-variable mapping on the element and drops those that yield null, so
     * the result can be shorter than the mapping list. It is never null: an element without
     * mappings gives an empty list.
     */
    public List<VariableEntityWrapper> handleFieldToVariableMappings(FlowElement flowElement, Map<String, Object> processVariables, String processInstanceId, boolean historicProcessInstance, String processDefinitionId) {
        List<VariableEntityWrapper> variableEntities = new ArrayList<>();
        List<ExtensionElement> mappingExtensionElements = flowElement.getExtensionElements().get("field-to-variable-mapping");
        if (CollectionUtils.isEmpty(mappingExtensionElements)) {
            return variableEntities;
        }

        for (ExtensionElement mappingElement : mappingExtensionElements) {
            VariableEntityWrapper variableEntityWrapper = handleFieldToVariableMapping(mappingElement, flowElement, processVariables, 
            		processInstanceId, historicProcessInstance, processDefinitionId);
            if (variableEntityWrapper != null) {
                variableEntities.add(variableEntityWrapper);
            }
        }
        return variableEntities;
    }
    
    /**
     * Same first-match lookup as the field-to-variable variant, but over "executionvariables" and
     * on any BaseElement, not only flow elements.
     */
    public VariableEntityWrapper handleExecutionVariableMappingForVariable(String variableName, BaseElement baseElement, 
            Map<String, Object> processVariables, String processInstanceId, boolean historicProcessInstance, String processDefinitionId) {
        
        VariableEntityWrapper variableEntityWrapper = null;
        List<ExtensionElement> variableExtensionElements = baseElement.getExtensionElements().get("executionvariables");
        if (CollectionUtils.isEmpty(variableExtensionElements)) {
            return variableEntityWrapper;
        }

        for (ExtensionElement variableElement : variableExtensionElements) {
        	String mappedVariableName = variableElement.getAttributeValue("http://welvaren.com/modeler", "mappedVariableName");
        	if (variableName.equals(mappedVariableName)) {
        		variableEntityWrapper = handleExecutionVariableMapping(variableElement, baseElement, processVariables, 
        				processInstanceId, historicProcessInstance, processDefinitionId);
        		break;
        	}
        }
        return variableEntityWrapper;
    }
    
    /**
     * Builds a wrapper from the element's entity-attribute mapping, using keyValue as the lookup
     * key. Only the first "entity-attribute-mapping" element is considered. Unlike the other
     * lookups, exceptions from resolving the model or entity are not caught here and reach the
     * caller.
     */
    public VariableEntityWrapper handleStoreEntityDefinitionForVariable(String variableName, BaseElement baseElement,
            String keyValue, String processInstanceId, String processDefinitionId) {
        
        VariableEntityWrapper variableEntityWrapper = null;
        List<ExtensionElement> entityMappingElements = baseElement.getExtensionElements().get("entity-attribute-mapping");
        if (CollectionUtils.isEmpty(entityMappingElements)) {
            return variableEntityWrapper;
        }

    	ExtensionElement entityMappingElement = entityMappingElements.get(0);
    	String newVariableName = entityMappingElement.getAttributeValue("http://welvaren.com/modeler", "newVariableName");
        String mappedVariableName = entityMappingElement.getAttributeValue("http://welvaren.com/modeler", "mapped-variable-name");
    	// The variable qualifies if it matches either newVariableName or mapped-variable-name; the
    	// two attribute names are spelled differently.
    	if (variableName.equals(newVariableName) || variableName.equals(mappedVariableName)) {
	        DataModelDefinitionRepresentation dataModel = retrieveDataModel(entityMappingElement, variableName);
	        DataModelEntityRepresentation entityValue = retrieveDataEntity(dataModel, entityMappingElement, variableName);
	        
	        // A custom source delegates the whole lookup to the custom service, passing the key
	        // and the mapped variable name.
	        if (dataModel.isCustomDataSource()) {
	            if (alfrescoCustomDataModelService != null) {
	                variableEntityWrapper = alfrescoCustomDataModelService.getVariableEntity(keyValue, mappedVariableName, processDefinitionId, entityValue);
	                variableEntityWrapper.setFlowElementId(baseElement.getId());
	            } else {
	                logger.error("No custom data source configured");
	            }
	            
	        } else if (dataModel.isAlfrescoDataSource()) {
	        	// For the Alfresco repository, a wrapper named after mappedVariableName is created
	        	// only when the repository service returns a node for the key.
	        	String mappedName = entityMappingElement.getAttributeValue("http://welvaren.com/modeler", "mappedColumn");
	        	ObjectNode valueNode = alfrescoRepositoryDataModelService.getMappedValue(dataModel, entityValue, mappedName, keyValue);
	        	if (valueNode != null) {
	        	    variableEntityWrapper = new VariableEntityWrapper(mappedVariableName, processDefinitionId, entityValue);
	        	    variableEntityWrapper.setEntity(valueNode);
	        	    variableEntityWrapper.setKey(keyValue);
	        	    variableEntityWrapper.setFlowElementId(baseElement.getId());
	        	}
	        } else if (entityValue != null) {
		        DataModelAttributeRepresentation primaryKeyAttribute = null;
		        for (DataModelAttributeRepresentation attribute : entityValue.getAttributes()) {
		            if (attribute.isPrimaryKey() || attribute.isIdentity()) {
		                primaryKeyAttribute = attribute;
		                break;
		            }
		        }
		        
		        // An entity without such an attribute cannot be looked up by key, so this is
		        // treated as a hard error rather than a null result.
		        if (primaryKeyAttribute == null) {
		            throw new ActivitiException("Could not find primary key attribute for entity " + entityValue.getName());
		        }
		        
		        // A missing data source id or an unknown data source leaves the result null
		        // without logging.
		        if (entityValue != null && dataModel.getDataSourceId() != null) {
		            DataSource dataSource = dataSourceService.getById(dataModel.getDataSourceId());
		            if (dataSource != null) {
		            	Object id = null;
		            	// Numeric keys are parsed: "42" becomes 42L. A non-numeric string such as
		            	// "abc" makes Long.valueOf throw NumberFormatException, which is not
		            	// caught in this method.
		            	if (primaryKeyAttribute.isNumber()) {
			                id = Long.valueOf(keyValue);
			            } else {
			            	id = keyValue;
			            }
		                ObjectNode valueNode = dataModelEntityDao.findOneBy(dataSource, entityValue, primaryKeyAttribute.getMappedName(), id);
		                // In this branch the wrapper is named after the caller's variableName, and
		                // its key is the converted id rather than the raw keyValue string.
		                variableEntityWrapper = new VariableEntityWrapper(variableName, processDefinitionId, entityValue);
		                variableEntityWrapper.setEntity(valueNode);
		                variableEntityWrapper.setKey(id);
		                variableEntityWrapper.setFlowElementId(baseElement.getId());
		            }
		        }
	        }
        }
        
        return variableEntityWrapper;
    }
    
    /**
     * Resolves every "executionvariables" mapping on the element and keeps only the non-null
     * wrappers. It returns an empty list, never null, when there are none.
     */
    public List<VariableEntityWrapper> handleExecutionVariableMappings(BaseElement baseElement, 
            Map<String, Object> processVariables, String processInstanceId, boolean historicProcessInstance, String processDefinitionId) {
        
        List<VariableEntityWrapper> variableEntities = new ArrayList<>();
        List<ExtensionElement> variableExtensionElements = baseElement.getExtensionElements().get("executionvariables");
        if (CollectionUtils.isEmpty(variableExtensionElements)) {
            return variableEntities;
        }

        for (ExtensionElement variableElement : variableExtensionElements) {
            
            VariableEntityWrapper variableEntityWrapper = handleExecutionVariableMapping(variableElement, baseElement, processVariables, 
    				processInstanceId, historicProcessInstance, processDefinitionId);
            
            if (variableEntityWrapper != null) {
                variableEntities.add(variableEntityWrapper);
            }
        }
        return variableEntities;
    }

    /**
     * Looks up the data source by the model's id and hands the attribute values to the DAO,
     * returning whatever node it produces. The model's source type is not checked here.
     */
    public ObjectNode storeDatabaseEntity(List<AttributeMappingWrapper> attributeDefinitionsAndValues,
            DataModelEntityRepresentation entityDefinition, DataModelDefinitionRepresentation dataModel) {

        DataSource dataSource = dataSourceService.getById(dataModel.getDataSourceId());
        return dataModelEntityDao.storeEntity(dataSource, entityDefinition, attributeDefinitionsAndValues);
    }

    /**
     * Treats the mapping's formFieldId as the name of the variable that holds the key. An empty
     * formFieldId or a null value gives null. The flow element's id is always recorded on the
     * result.
     */
    protected VariableEntityWrapper handleFieldToVariableMapping(ExtensionElement mappingElement, FlowElement flowElement, 
            Map<String, Object> processVariables, String processInstanceId, boolean historicProcessInstance, String processDefinitionId) {

        VariableEntityWrapper variableEntityWrapper = null;
        String formFieldId = mappingElement.getAttributeValue("http://welvaren.com/modeler", "formFieldId");
        if (StringUtils.isNotEmpty(formFieldId)) {
            Object variableValue = getVariableValue(formFieldId, processVariables, processInstanceId, historicProcessInstance);
            if (variableValue != null) {
                variableEntityWrapper = retrieveDatabaseVariableMapping(variableValue, mappingElement, processDefinitionId, flowElement.getId());
            }
        }

        return variableEntityWrapper;
    }
    
    /**
     * Reads the key from the variable named by the mapping's variableName attribute. An empty name
     * or a null value gives null.
     */
    public VariableEntityWrapper handleExecutionVariableMapping(ExtensionElement variableElement, 
            BaseElement baseElement, Map<String, Object> processVariables, 
            String processInstanceId, boolean historicProcessInstance, String processDefinitionId) {
        
        VariableEntityWrapper variableEntityWrapper = null;
        String variableName = variableElement.getAttributeValue("http://welvaren.com/modeler", "variableName");
        if (StringUtils.isNotEmpty(variableName)) {
            Object variableValue = getVariableValue(variableName, processVariables, processInstanceId, historicProcessInstance);
            if (variableValue != null) {
                String flowElementId = null;
                // The wrapper records an element id only for flow elements; for any other
                // BaseElement the id stays null.
                if (baseElement instanceof FlowElement) {
                    flowElementId = baseElement.getId();
                }
                variableEntityWrapper = retrieveDatabaseVariableMapping(variableValue, variableElement, processDefinitionId, flowElementId);
            }
        }
        return variableEntityWrapper;
    }

    /**
     * Core lookup shared by both mapping kinds. The variable's value serves as the key matched
     * against the mapping's mappedColumn. Any exception, including a bad or unknown data model id,
     * is caught and logged, so callers only ever see null in that case. An entity name that
     * matches nothing also yields null, without a log entry.
     */
    protected VariableEntityWrapper retrieveDatabaseVariableMapping(Object variableValue, ExtensionElement variableElement, String processDefinitionId, String flowElementId) {
        VariableEntityWrapper variableEntityWrapper = null;
        String mappedVariableName = variableElement.getAttributeValue("http://welvaren.com/modeler", "mappedVariableName");
        if (StringUtils.isNotEmpty(mappedVariableName)) {
            try {
            	DataModelDefinitionRepresentation dataModel = retrieveDataModel(variableElement, mappedVariableName);
                DataModelEntityRepresentation entityValue = retrieveDataEntity(dataModel, variableElement, mappedVariableName);
                if (entityValue != null) {
                    if (dataModel.isCustomDataSource()) {
                        if (alfrescoCustomDataModelService != null) {
                            String mappedName = variableElement.getAttributeValue("http://welvaren.com/modeler", "mappedColumn");
                            // Unlike the Alfresco branch, a wrapper is built even if the custom
                            // service returns no node.
                            ObjectNode valueNode = alfrescoCustomDataModelService.getMappedValue(entityValue, mappedName, variableValue);
                            variableEntityWrapper = new VariableEntityWrapper(mappedVariableName, processDefinitionId, entityValue);
                            variableEntityWrapper.setEntity(valueNode);
                            variableEntityWrapper.setKey(variableValue);
                            variableEntityWrapper.setFlowElementId(flowElementId);
                        } else {
                            logger.error("No custom data source configured");
                        }
                    } else if (dataModel.isAlfrescoDataSource()) {
                        String mappedName = variableElement.getAttributeValue("http://welvaren.com/modeler", "mappedColumn");
                        // The wrapper is created only when the repository service finds a node for
                        // the value.
                        ObjectNode valueNode = alfrescoRepositoryDataModelService.getMappedValue(dataModel, entityValue, mappedName, variableValue);
                        if (valueNode != null) {
                            variableEntityWrapper = new VariableEntityWrapper(mappedVariableName, processDefinitionId, entityValue);
                            variableEntityWrapper.setEntity(valueNode);
                            variableEntityWrapper.setKey(variableValue);
                            variableEntityWrapper.setFlowElementId(flowElementId);
                        }
                    } else if (dataModel.isDatabaseDataSource()) {
                        DataSource dataSource = null;
                        if (dataModel.getDataSourceId() != null) {
                            dataSource = dataSourceService.getById(dataModel.getDataSourceId());
                        }
                        if (dataSource != null) {
                            String mappedColumn = variableElement.getAttributeValue("http://welvaren.com/modeler", "mappedColumn");
                            // The mapped column names a model attribute, not a table column. The
                            // attribute's mapped name is what is passed to the DAO query.
                            DataModelAttributeRepresentation attributeValue = retrieveDataAttribute(mappedColumn, entityValue);
                            if (attributeValue != null && StringUtils.isNotEmpty(attributeValue.getMappedName())) {
                                // The wrapper is built whatever findOneBy returns, so its entity
                                // can be whatever the DAO yields for a missing row.
                                ObjectNode valueNode = dataModelEntityDao.findOneBy(dataSource, entityValue, attributeValue.getMappedName(), variableValue);
                                variableEntityWrapper = new VariableEntityWrapper(mappedVariableName, processDefinitionId, entityValue);
                                variableEntityWrapper.setEntity(valueNode);
                                variableEntityWrapper.setKey(variableValue);
                                variableEntityWrapper.setFlowElementId(flowElementId);
                            }
                            
                        } else {
                            logger.error("Could not find data source for data model " + dataModel.getName());
                        }
                    } else {
                        logger.error("Unsupported data source type " + dataModel.getDataSourceType());
                    }
                }

            } catch (Exception e) {
                logger.error("Error getting variable", e);
            }
        }
        return variableEntityWrapper;
    }
    
    /**
     * Resolves the data model whose id is in the mapping's "mappedDataModel" attribute. A null or
     * non-numeric value throws InternalServerErrorException. A value such as "1.5" passes
     * NumberUtils.isNumber but makes Long.valueOf throw NumberFormatException. An unknown id
     * throws ActivitiException.
     */
    protected DataModelDefinitionRepresentation retrieveDataModel(ExtensionElement variableElement, String mappedVariableName) {
    	DataModelDefinitionRepresentation dataModel = null;
    	
        String mappedDataModel = variableElement.getAttributeValue("http://welvaren.com/modeler", "mappedDataModel");
        if (!NumberUtils.isNumber(mappedDataModel)) {
            throw new InternalServerErrorException("Data model entity variable has incorrect data model identifier " + mappedVariableName);
        }
        dataModel = runtimeDataModelService.getDataModelDefinition(Long.valueOf(mappedDataModel));
        if (dataModel == null) {
            throw new ActivitiException("Data model not found for " + mappedVariableName);
        }
        
        return dataModel;
    }
    
    /**
     * Returns the first entity whose name equals the mapping's "mappedEntity" attribute. It
     * returns null when the model has no entities or no name matches. A null attribute fails with
     * a NullPointerException only when the model has entities to compare.
     */
    protected DataModelEntityRepresentation retrieveDataEntity(DataModelDefinitionRepresentation dataModel, ExtensionElement variableElement, String mappedVariableName) {
    	DataModelEntityRepresentation entityValue = null;
    	
        String mappedEntity = variableElement.getAttributeValue("http://welvaren.com/modeler", "mappedEntity");
        if (CollectionUtils.isNotEmpty(dataModel.getEntities())) {
            for (DataModelEntityRepresentation entity : dataModel.getEntities()) {
                if (mappedEntity.equals(entity.getName())) {
                    entityValue = entity;
                    break;
                }
            }
        }
        return entityValue;
    }
    
    /**
     * Returns the first attribute of the entity whose name equals attributeName, or null if none
     * does, including when attributeName is null.
     */
    protected DataModelAttributeRepresentation retrieveDataAttribute(String attributeName, DataModelEntityRepresentation entityValue) {
    	DataModelAttributeRepresentation attributeValue = null;
        for (DataModelAttributeRepresentation attribute : entityValue.getAttributes()) {
            if (attribute.getName().equals(attributeName)) {
                attributeValue = attribute;
                break;
            }
        }
        return attributeValue;
    }
    
    /**
     * Looks up a variable value in this order: first the supplied map, then the process instance,
     * read from history or from the runtime service depending on historicProcessInstance. It
     * returns null when there is no map entry and no instance id.
     */
    protected Object getVariableValue(String variableName, Map<String, Object> variables, String processInstanceId, boolean historicProcessInstance) {
        Object value = null;
        // containsKey is used, not a null check, so a key present in the map with a null value
        // wins and suppresses the engine lookup.
        if (variables != null && variables.containsKey(variableName)) {
            value = variables.get(variableName);

        } else if (StringUtils.isNotEmpty(processInstanceId)) {
            if (historicProcessInstance) {
                // The historic query filters by instance and variable name; singleResult returns
                // null when nothing matches.
                HistoricVariableInstance variableInstance = historyService.createHistoricVariableInstanceQuery()
                        .processInstanceId(processInstanceId).variableName(variableName).singleResult();
                if (variableInstance != null) {
                    value = variableInstance.getValue();
                }

            } else {
                value = runtimeService.getVariable(processInstanceId, variableName);
            }
        }

        return value;
    }
}
