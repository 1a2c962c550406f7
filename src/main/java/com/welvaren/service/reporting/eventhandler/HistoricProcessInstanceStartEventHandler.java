/*
 * Writes one event log entry when a historic process instance starts. It records the instance's
 * id, business key, definition id, the definition key resolved through the engine, name and start
 * time. It omits the end time and duration that the end handler adds. The current engine's entity
 * and, for any other object, the org.activiti5 entity go through identical steps before the entry
 * is stored.
 */
package com.welvaren.service.reporting.eventhandler;

import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.impl.persistence.entity.EventLogEntryEntity;
import org.activiti.engine.impl.persistence.entity.HistoricProcessInstanceEntity;

public class HistoricProcessInstanceStartEventHandler extends AbstractActivitiEventHandler
{
  @Override
  public void handleEvent(ActivitiEvent event, ProcessEngine processEngine)
  {
    Object obj = getEntityFromEvent(event);
    Map data;
    EventLogEntryEntity eventLogEntryEntity;
    if (obj instanceof HistoricProcessInstanceEntity) {
      HistoricProcessInstanceEntity processInstanceEntity = (HistoricProcessInstanceEntity) obj;

      // A new map for each event; the entries below add only the fields the entity provides.
      data = new HashMap();

      putInMapIfNotNull(data, "id", processInstanceEntity.getId());
      putInMapIfNotNull(data, "businessKey", processInstanceEntity.getBusinessKey());
      putInMapIfNotNull(data, "processDefinitionId", processInstanceEntity.getProcessDefinitionId());
      putInMapIfNotNull(data, "processDefinitionKey", getProcessDefinitionKey(processEngine, processInstanceEntity.getProcessDefinitionId()));
      putInMapIfNotNull(data, "name", processInstanceEntity.getName());
      // The start time is stored under createTime, not startTime, matching the key the end handler
      // uses.
      putInMapIfNotNull(data, "createTime", processInstanceEntity.getStartTime());
      // The five-argument overload ties the entry to the definition and instance only, with no
      // execution id.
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
      eventLogEntryEntity = createEventLogEntry(event, processEngine, processInstanceEntity.getProcessDefinitionId(), processInstanceEntity.getId(), data);

      storeEventLogEntry(eventLogEntryEntity);
    }
  }
}
