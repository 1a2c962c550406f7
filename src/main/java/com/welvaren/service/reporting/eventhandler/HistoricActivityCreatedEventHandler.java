/*
 * Turns a historic-activity event into one stored event log entry. The entity taken from the event
 * is handled as the current engine's HistoricActivityInstanceEntity when it is one; any other
 * object is cast to the org.activiti5 type. Each branch builds its data map with the matching
 * common-fields helper. It then passes the entity's process definition, process instance and
 * execution ids to createEventLogEntry and stores the result.
 */
package com.welvaren.service.reporting.eventhandler;

import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.impl.persistence.entity.EventLogEntryEntity;
import org.activiti.engine.impl.persistence.entity.HistoricActivityInstanceEntity;

public class HistoricActivityCreatedEventHandler extends AbstractActivitiEventHandler
{
  @Override
  public void handleEvent(ActivitiEvent event, ProcessEngine processEngine)
  {
    Object obj = getEntityFromEvent(event);
    Map data;
    EventLogEntryEntity eventLogEntryEntity;
    // instanceof is false for null, so a null entity also goes to the else branch.
    if (obj instanceof HistoricActivityInstanceEntity) {
      HistoricActivityInstanceEntity historicActivityInstanceEntity = (HistoricActivityInstanceEntity) obj;

      data = handleCommonActivityFields(processEngine, historicActivityInstanceEntity);
      // Uses the six-argument overload, which has no task id slot, unlike the task handlers.
      eventLogEntryEntity = createEventLogEntry(event, processEngine, historicActivityInstanceEntity.getProcessDefinitionId(), historicActivityInstanceEntity.getProcessInstanceId(), historicActivityInstanceEntity.getExecutionId(), data);

      storeEventLogEntry(eventLogEntryEntity);
    } else {
      org.activiti5.engine.impl.persistence.entity.HistoricActivityInstanceEntity historicActivityInstanceEntity = (org.activiti5.engine.impl.persistence.entity.HistoricActivityInstanceEntity) obj;

      data = handleCommonActivityFieldsA5(processEngine, historicActivityInstanceEntity);
      eventLogEntryEntity = createEventLogEntry(event, processEngine, historicActivityInstanceEntity.getProcessDefinitionId(), historicActivityInstanceEntity.getProcessInstanceId(), historicActivityInstanceEntity.getExecutionId(), data);

      storeEventLogEntry(eventLogEntryEntity);
    }
  }
}
