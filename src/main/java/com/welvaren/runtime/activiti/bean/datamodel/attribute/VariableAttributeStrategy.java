/*
 * Evaluates a variable-sourced attribute from its access key. A name without a dot is read
 * directly as a process variable. A dotted name such as "person.name" is split into container
 * "person" and field "name". The container is loaded as an entity wrapper through a loader chosen
 * by data source type, and the field is read from the wrapper's JSON entity and converted with
 * JsonNodeResolver.
 */
package com.welvaren.runtime.activiti.bean.datamodel.attribute;

import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;
import com.welvaren.runtime.activiti.bean.JsonNodeResolver;
import com.welvaren.variable.VariableEntityWrapper;
import com.fasterxml.jackson.databind.JsonNode;

import org.activiti.engine.delegate.DelegateExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of specific attribute retrieval strategy that obtains entity attribute information from
 * process variables.
 *
 */
@Component
public class VariableAttributeStrategy implements AttributeEvaluationStrategy {

    private final JsonNodeResolver jsonNodeResolver;
    private final SimpleVariableLoader simpleVariableLoader;
    private final AlfrescoVariableLoader alfrescoVariableLoader;

    @Autowired
    public VariableAttributeStrategy(JsonNodeResolver jsonNodeResolver,
                                     SimpleVariableLoader simpleVariableLoader,
                                     AlfrescoVariableLoader alfrescoVariableLoader) {
        this.jsonNodeResolver = jsonNodeResolver;
        this.simpleVariableLoader = simpleVariableLoader;
        this.alfrescoVariableLoader = alfrescoVariableLoader;
    }

    @Override
    public Object evaluate(String rawAttributeName, DelegateExecution execution, DataModelDefinitionRepresentation dataModel) {
        Object attributeValue = null;

        // process variable used for mapping. This variable represents an entity variable.
        VariableExpressionWrapper attributeExpressionWrapper = new VariableExpressionWrapper(rawAttributeName);
        if (attributeExpressionWrapper.isReferencingField()) {
            // The container is the text before the first dot, and the field key below is
            // everything after it, so "a.b.c" reads the single key "b.c" on variable "a", not a
            // nested path.
            String rootVariable = attributeExpressionWrapper.extractContainerName();
            VariableLoadStrategy variableLoadStrategy = selectVariableLoadStrategy(dataModel);
            // For Alfresco data models, this loader may fetch the entity from the repository when
            // the variable stores only a key.
            VariableEntityWrapper entityWrapper = variableLoadStrategy.load(rootVariable, execution, dataModel);
            if (entityWrapper != null) {
                // A wrapper without entity content leaves the value null; the plain-variable
                // fallback below is not tried in that case.
                if (entityWrapper.getEntity() != null) {
                    // retrieve the value for the field
                    JsonNode resultNode = entityWrapper.getEntity().get(rawAttributeName.substring(rawAttributeName.indexOf(".") + 1));
                    attributeValue = jsonNodeResolver.resolve(resultNode);
                }
            } else {
                // With no wrapper under the container name, the full dotted name is tried as an
                // ordinary process variable.
                attributeValue = execution.getVariable(rawAttributeName);
            }
        } else { // process variable used for mapping. This is a simple variable containing the actual value.
            attributeValue = execution.getVariable(rawAttributeName);
        }

        return attributeValue;
    }

    VariableLoadStrategy selectVariableLoadStrategy(DataModelDefinitionRepresentation dataModel) {
        VariableLoadStrategy variableLoadStrategy;
        // Only Alfresco data models use the repository-backed loader.
        if (dataModel.isAlfrescoDataSource()) {
            variableLoadStrategy = alfrescoVariableLoader;
        } else { // database or custom data store.
            variableLoadStrategy = simpleVariableLoader;
        }
        return variableLoadStrategy;
    }


}
