/*
 * Records the end of a historic activity as one event log entry. It builds the same common
 * activity fields as the created handler and adds endTime and duration from the entity, then
 * stores a single entry. The branch depends on whether the entity is the current engine's
 * HistoricActivityInstanceEntity; anything else is cast to the org.activiti5 type.
 */
package com.welvaren.service.reporting.eventhandler;

import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.impl.persistence.entity.EventLogEntryEntity;
import org.activiti.engine.impl.persistence.entity.HistoricActivityInstanceEntity;

public class HistoricActivityEndEventHandler extends AbstractActivitiEventHandler
{
  @Override
  public void handleEvent(ActivitiEvent event, ProcessEngine processEngine)
  {
    Object obj = getEntityFromEvent(event);
    Map data;
    EventLogEntryEntity eventLogEntryEntity;
    if (obj instanceof HistoricActivityInstanceEntity) {
      HistoricActivityInstanceEntity historicActivityInstanceEntity = (HistoricActivityInstanceEntity) obj;

      data = handleCommonActivityFields(processEngine, historicActivityInstanceEntity);
      // endTime and duration are the only fields this handler adds beyond those the created
      // handler records.
      putInMapIfNotNull(data, "endTime", historicActivityInstanceEntity.getEndTime());
      putInMapIfNotNull(data, "duration", historicActivityInstanceEntity.getDurationInMillis());

      // The extra null fills the slot that the task handlers use for the task id, which selects
      // the seven-argument createEventLogEntry overload.
      eventLogEntryEntity = createEventLogEntry(event, processEngine, historicActivityInstanceEntity.getProcessDefinitionId(), historicActivityInstanceEntity.getProcessInstanceId(), historicActivityInstanceEntity.getExecutionId(), null, data);

      storeEventLogEntry(eventLogEntryEntity);
    } else {
      org.activiti5.engine.impl.persistence.entity.HistoricActivityInstanceEntity historicActivityInstanceEntity = (org.activiti5.engine.impl.persistence.entity.HistoricActivityInstanceEntity) obj;

      data = handleCommonActivityFieldsA5(processEngine, historicActivityInstanceEntity);
      // Reads the same two fields from the org.activiti5 entity, so both branches produce maps
      // with the same keys.
      putInMapIfNotNull(data, "endTime", historicActivityInstanceEntity.getEndTime());
      putInMapIfNotNull(data, "duration", historicActivityInstanceEntity.getDurationInMillis());

      eventLogEntryEntity = createEventLogEntry(event, processEngine, historicActivityInstanceEntity.getProcessDefinitionId(), historicActivityInstanceEntity.getProcessInstanceId(), historicActivityInstanceEntity.getExecutionId(), null, data);

      storeEventLogEntry(eventLogEntryEntity);
    }
  }
}
