/*
 * Loads an entity variable as the VariableEntityWrapper stored directly in the process variables;
 * the data model is not consulted.
 */
package com.welvaren.runtime.activiti.bean.datamodel.attribute;

import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;
import com.welvaren.variable.VariableEntityWrapper;

import org.activiti.engine.delegate.DelegateExecution;
import org.springframework.stereotype.Component;

/**
 * Default specific variable loader for accessing data stored in the database.
 *
 */
@Component
public class SimpleVariableLoader implements VariableLoadStrategy {

    @Override
    public VariableEntityWrapper load(String variableName, DelegateExecution execution, DataModelDefinitionRepresentation dataModel) {
        // A missing variable yields null; a variable holding any other type makes this cast throw
        // ClassCastException.
        return (VariableEntityWrapper)execution.getVariable(variableName);
    }
}
