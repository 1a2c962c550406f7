package com.welvaren.runtime.activiti.bean.datamodel.attribute;

import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;
import com.welvaren.variable.VariableEntityWrapper;

import org.activiti.engine.delegate.DelegateExecution;

/**
 * Interface for loading variable holding data stored in a specific location (database or else repositories).
 *
 */
public interface VariableLoadStrategy {

    /**
     * Loads variable information from a specific data source.
     *
     * @param variableName the process variable holding information about where the entity is stored
     * @param execution execution information
     * @param dataModel data model information
     *
     * @return variable wrapper containing information about where and the entity attribute information can be obtained
     */
    VariableEntityWrapper load(String variableName, DelegateExecution execution, DataModelDefinitionRepresentation dataModel);
}
