/*
 * Logs a task assignment as one event log entry. The event must be an ActivitiEntityEvent. Its
 * entity is handled as the current engine's TaskEntity or, failing that, cast to the org.activiti5
 * TaskEntity. Either way handleCommonTaskFields or handleCommonTaskFieldsA5 builds the data before
 * the entry is stored.
 */
package com.welvaren.service.reporting.eventhandler;

import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.delegate.event.ActivitiEntityEvent;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.impl.persistence.entity.EventLogEntryEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;

public class TaskAssignedEventHandler extends AbstractActivitiEventHandler
{
  @Override
  public void handleEvent(ActivitiEvent event, ProcessEngine processEngine)
  {
    // Reads the entity directly from the entity event rather than through getEntityFromEvent, as
    // the historic handlers do.
    ActivitiEntityEvent entityEvent = (ActivitiEntityEvent)event;
    Object obj = entityEvent.getEntity();
    Map data;
    EventLogEntryEntity eventLogEntryEntity;
    if (obj instanceof TaskEntity) {
      TaskEntity task = (TaskEntity) obj;

      data = handleCommonTaskFields(processEngine, task);
      // The task id goes in the slot after the execution id, which the activity end handler fills
      // with null.
      eventLogEntryEntity = createEventLogEntry(event, processEngine, task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getExecutionId(), task.getId(), data);

      storeEventLogEntry(eventLogEntryEntity);
    } else {
      org.activiti5.engine.impl.persistence.entity.TaskEntity task = (org.activiti5.engine.impl.persistence.entity.TaskEntity) obj;

      data = handleCommonTaskFieldsA5(processEngine, task);
      eventLogEntryEntity = createEventLogEntry(event, processEngine, task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getExecutionId(), task.getId(), data);

      storeEventLogEntry(eventLogEntryEntity);
    }
  }
}
