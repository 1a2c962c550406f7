package com.welvaren.runtime.activiti.bean.datamodel.attribute;

import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;

import org.activiti.engine.delegate.DelegateExecution;

/**
 * Interface for attribute retrieval that considers the various storage location options
 * that can contain the actual attribute value.
 *
 */
public interface AttributeEvaluationStrategy {

    /**
     * Retrieves a data model attribute value from a specified storage location.
     *
     * @param rawAttributeName the storage access key that contains attribute value
     * @param execution execution information
     * @param dataModel data model information
     * @return value of the data model attribute
     */
    Object evaluate(String rawAttributeName, DelegateExecution execution, DataModelDefinitionRepresentation dataModel);

}
