/*
 * Records a change to a process variable as an event log entry. It carries only the common
 * variable fields and the event's process, execution and task ids, with no timestamp added by this
 * handler.
 */
package com.welvaren.service.reporting.eventhandler;

import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.delegate.event.ActivitiVariableEvent;
import org.activiti.engine.impl.persistence.entity.EventLogEntryEntity;

public class VariableUpdatedEventHandler extends AbstractActivitiEventHandler {

    @Override
    public void handleEvent(final ActivitiEvent event, final ProcessEngine processEngine) {
        final ActivitiVariableEvent variableEvent = (ActivitiVariableEvent) event;
        // No time field is put into the map here, so the entry's data is exactly what
        // handleCommonVariableFields returned.
        final Map<String, Object> data = handleCommonVariableFields(processEngine, variableEvent);

        final EventLogEntryEntity eventLogEntryEntity = createEventLogEntry(event, processEngine,
                        variableEvent.getProcessDefinitionId(), variableEvent.getProcessInstanceId(), 
                        variableEvent.getExecutionId(), variableEvent.getTaskId(), data);
        storeEventLogEntry(eventLogEntryEntity);
    }
}
