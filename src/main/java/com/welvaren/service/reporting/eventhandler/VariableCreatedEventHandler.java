/*
 * Records the creation of a process variable as an event log entry. The event's common variable
 * fields are gathered through the shared base class, a createTime is taken from the engine's
 * clock, and the entry is built and stored.
 */
package com.welvaren.service.reporting.eventhandler;

import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.delegate.event.ActivitiVariableEvent;
import org.activiti.engine.impl.persistence.entity.EventLogEntryEntity;

public class VariableCreatedEventHandler extends AbstractActivitiEventHandler {

    @Override
    public void handleEvent(ActivitiEvent event, ProcessEngine processEngine) {
        // The event must be an ActivitiVariableEvent, or this cast throws ClassCastException
        // before anything is logged.
        ActivitiVariableEvent variableEvent = (ActivitiVariableEvent) event;
        Map<String, Object> data = handleCommonVariableFields(processEngine, variableEvent);
        // createTime is the only field added beyond the shared ones; the deleted handler sets
        // endTime instead.
        data.put("createTime", getCurrentDate(processEngine));

        EventLogEntryEntity eventLogEntryEntity = createEventLogEntry(event, processEngine,
                        variableEvent.getProcessDefinitionId(), variableEvent.getProcessInstanceId(), 
                        variableEvent.getExecutionId(), variableEvent.getTaskId(), data);
        storeEventLogEntry(eventLogEntryEntity);
    }
}
