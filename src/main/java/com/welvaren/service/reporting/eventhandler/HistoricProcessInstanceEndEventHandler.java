/*
 * Writes one event log entry when a historic process instance ends. Unlike the activity handlers,
 * it builds the data map itself from the instance's id, business key, definition id, name, start
 * time, end time and duration. It also adds the definition key, which it resolves through the
 * engine. The same fields are read from the current engine's entity or, for any other object, from
 * the org.activiti5 entity. The five-argument createEventLogEntry passes the instance's own id as
 * the process instance id and no execution id.
 */
package com.welvaren.service.reporting.eventhandler;

import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.impl.persistence.entity.EventLogEntryEntity;
import org.activiti.engine.impl.persistence.entity.HistoricProcessInstanceEntity;

public class HistoricProcessInstanceEndEventHandler extends AbstractActivitiEventHandler
{
  @Override
  public void handleEvent(ActivitiEvent event, ProcessEngine processEngine)
  {
    Object obj = getEntityFromEvent(event);
    Map data;
    EventLogEntryEntity eventLogEntryEntity;
    if (obj instanceof HistoricProcessInstanceEntity) {
      HistoricProcessInstanceEntity processInstanceEntity = (HistoricProcessInstanceEntity) obj;

      // A fresh map is built for each event, so no data carries over between calls.
      data = new HashMap();
      putInMapIfNotNull(data, "id", processInstanceEntity.getId());
      putInMapIfNotNull(data, "businessKey", processInstanceEntity.getBusinessKey());
      putInMapIfNotNull(data, "processDefinitionId", processInstanceEntity.getProcessDefinitionId());
      // The key is not read from the entity; getProcessDefinitionKey resolves it from the
      // definition id through the given engine.
      putInMapIfNotNull(data, "processDefinitionKey", getProcessDefinitionKey(processEngine, processInstanceEntity.getProcessDefinitionId()));
      putInMapIfNotNull(data, "name", processInstanceEntity.getName());
      // The start time is stored under createTime, the same key the start handler uses, so the
      // start and end entries for one instance agree on it.
      putInMapIfNotNull(data, "createTime", processInstanceEntity.getStartTime());
      putInMapIfNotNull(data, "endTime", processInstanceEntity.getEndTime());
      putInMapIfNotNull(data, "duration", processInstanceEntity.getDurationInMillis());
      eventLogEntryEntity = createEventLogEntry(event, processEngine, processInstanceEntity.getProcessDefinitionId(), processInstanceEntity.getId(), data);

      storeEventLogEntry(eventLogEntryEntity);
    } else {
      org.activiti5.engine.impl.persistence.entity.HistoricProcessInstanceEntity processInstanceEntity = (org.activiti5.engine.impl.persistence.entity.HistoricProcessInstanceEntity) obj;

      data = new HashMap();
      putInMapIfNotNull(data, "id", processInstanceEntity.getId());
      putInMapIfNotNull(data, "businessKey", processInstanceEntity.getBusinessKey());
      putInMapIfNotNull(data, "processDefinitionId", processInstanceEntity.getProcessDefinitionId());
      putInMapIfNotNull(data, "processDefinitionKey", getProcessDefinitionKey(processEngine, processInstanceEntity.getProcessDefinitionId()));
      putInMapIfNotNull(data, "name", processInstanceEntity.getName());
      putInMapIfNotNull(data, "createTime", processInstanceEntity.getStartTime());
      putInMapIfNotNull(data, "endTime", processInstanceEntity.getEndTime());
      putInMapIfNotNull(data, "duration", processInstanceEntity.getDurationInMillis());
      eventLogEntryEntity = createEventLogEntry(event, processEngine, processInstanceEntity.getProcessDefinitionId(), processInstanceEntity.getId(), data);

      storeEventLogEntry(eventLogEntryEntity);
    }
  }
}
