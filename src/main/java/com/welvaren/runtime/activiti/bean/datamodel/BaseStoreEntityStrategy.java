/*
 * Gives storage strategies a shared way to record a stored entity as a process variable: a
 * VariableEntityWrapper holding the variable name, process definition id, entity, current activity
 * id and key is set on the execution under that name.
 */
package com.welvaren.runtime.activiti.bean.datamodel;

import com.welvaren.model.editor.datamodel.DataModelEntityRepresentation;
import com.welvaren.variable.VariableEntityWrapper;

import org.activiti.engine.delegate.DelegateExecution;

public abstract class BaseStoreEntityStrategy implements StoreEntityBeanStrategy {

    protected void setStoredEntityVariable(String variableName, Object keyValue, DelegateExecution execution, DataModelEntityRepresentation matchingEntity) {
        VariableEntityWrapper variableEntityWrapper = new VariableEntityWrapper(variableName, execution.getProcessDefinitionId(), matchingEntity);
        variableEntityWrapper.setFlowElementId(execution.getCurrentActivityId());
        variableEntityWrapper.setKey(keyValue);

        execution.setVariable(variableName, variableEntityWrapper);
    }
}
