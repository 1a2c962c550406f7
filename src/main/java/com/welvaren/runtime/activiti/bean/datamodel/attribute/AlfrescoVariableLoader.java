/*
 * Loads an entity variable and, when the entity content is absent but a key is known, fills that
 * content from the Alfresco repository. It first reads the raw VariableEntityWrapper through
 * SimpleVariableLoader. It then asks the repository data model service for the mapped value, using
 * the wrapper's entity definition, variable name and key.
 */
package com.welvaren.runtime.activiti.bean.datamodel.attribute;

import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;
import com.welvaren.service.runtime.AlfrescoRepositoryDataModelService;
import com.welvaren.variable.VariableEntityWrapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.activiti.engine.delegate.DelegateExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Specific variable loader for accessing data stored in an Alfresco repository folder.
 *
 */
@Component
public class AlfrescoVariableLoader implements VariableLoadStrategy {

    private final SimpleVariableLoader simpleVariableLoader;
    private final AlfrescoRepositoryDataModelService alfrescoRepositoryDataModelService;

    @Autowired
    public AlfrescoVariableLoader(SimpleVariableLoader simpleVariableLoader,
                                  @Qualifier("activiti_alfrescoRepoDataModelService") AlfrescoRepositoryDataModelService alfrescoRepositoryDataModelService) {
        this.simpleVariableLoader = simpleVariableLoader;
        this.alfrescoRepositoryDataModelService = alfrescoRepositoryDataModelService;
    }

    @Override
    public VariableEntityWrapper load(String variableName, DelegateExecution execution, DataModelDefinitionRepresentation dataModel) {
        VariableEntityWrapper entityWrapper = simpleVariableLoader.load(variableName, execution, dataModel);

        // Only a wrapper that holds a key but no entity triggers a fetch; a null wrapper, one
        // whose entity is already set, or one without a key is returned as loaded.
        if (entityWrapper != null && entityWrapper.getEntity() == null && entityWrapper.getKey() != null) {
            ObjectNode value = alfrescoRepositoryDataModelService.getMappedValue(dataModel, entityWrapper.getEntityDefinition(), entityWrapper.getVariableName(), entityWrapper.getKey());
            // The wrapper is changed in place, so the caller receives it with the fetched entity
            // set.
            entityWrapper.setEntity(value);
        }
        return entityWrapper;

    }

}
