/*
 * On an execution's start event, runs the inbound variable mapping for the current activity and
 * writes the result back; on its end event, does the same with the outbound mapping. Other event
 * names change nothing.
 */
package com.welvaren.runtime.activiti.bean;

import com.welvaren.service.runtime.VariablesMappingService;

import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Applies the variable mappings of a sub-process task when its execution starts and ends,
 * unless the process instance is being deleted.
 */
@Component("activiti_subProcessVariablesMappingListener")
public class SubProcessVariablesMappingListener implements ExecutionListener {

    @Autowired
    protected VariablesMappingService variablesMappingService;

    public void notify(DelegateExecution execution) {
        if (!isListenerTriggedByADeleteOfThisExecution(execution)) {
            if ("start".equals(execution.getEventName())) {
                // The mapping is looked up by process definition id and current activity id and is
                // applied to all current variables; setVariables then stores every returned entry
                // on the execution.
                Map<String, Object> variablesMapped = variablesMappingService.applyVariablesMappingInToTask(execution.getProcessDefinitionId(),
                        execution.getCurrentActivityId(), execution.getVariables());
                execution.setVariables(variablesMapped);
            } else if ("end".equals(execution.getEventName())) {
                Map<String, Object> variablesMapped = variablesMappingService.applyVariablesMappingOutToTask(execution.getProcessDefinitionId(),
                        execution.getCurrentActivityId(), execution.getVariables());
                execution.setVariables(variablesMapped);
            }
        }
    }

    /**
     * Casts to the engine's ExecutionEntity to reach the process instance, so it relies on the
     * engine passing its own execution type.
     */
    protected boolean isListenerTriggedByADeleteOfThisExecution(DelegateExecution execution) {
        ExecutionEntity executionEntity = (ExecutionEntity) execution;
        ExecutionEntity processInstanceExecutionEntity = executionEntity.getProcessInstance();
        return processInstanceExecutionEntity.isDeleted();
    }
}
