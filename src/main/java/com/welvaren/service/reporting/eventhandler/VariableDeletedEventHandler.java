/*
 * Records the removal of a process variable as an event log entry. It uses the same shared field
 * gathering as the created handler, adds an endTime from the engine's clock, and then builds and
 * stores the entry.
 */
package com.welvaren.service.reporting.eventhandler;

import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.delegate.event.ActivitiVariableEvent;
import org.activiti.engine.impl.persistence.entity.EventLogEntryEntity;

public class VariableDeletedEventHandler extends AbstractActivitiEventHandler {

    @Override
    public void handleEvent(final ActivitiEvent event, final ProcessEngine processEngine) {
        final ActivitiVariableEvent variableEvent = (ActivitiVariableEvent) event;
        final Map<String, Object> data = handleCommonVariableFields(processEngine, variableEvent);
        // endTime marks when the variable went away; unlike the created handler, no createTime is
        // written here.
        data.put("endTime", getCurrentDate(processEngine));

        final EventLogEntryEntity eventLogEntryEntity = createEventLogEntry(event, processEngine,
                        variableEvent.getProcessDefinitionId(), variableEvent.getProcessInstanceId(), 
                        variableEvent.getExecutionId(), variableEvent.getTaskId(), data);
        // Storing comes last so the entry already holds every field, including endTime.
        storeEventLogEntry(eventLogEntryEntity);
    }
}
