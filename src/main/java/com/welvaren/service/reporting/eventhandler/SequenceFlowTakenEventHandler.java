/*
 * Logs a taken sequence flow as one event log entry. The event is cast directly to
 * ActivitiSequenceFlowTakenEvent. Its source and target activity ids, names, types and behavior
 * classes go into a fresh map, together with the definition id and the key resolved from it. The
 * entry is tied to the event's definition, instance and execution ids.
 */
package com.welvaren.service.reporting.eventhandler;

import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.delegate.event.ActivitiSequenceFlowTakenEvent;
import org.activiti.engine.impl.persistence.entity.EventLogEntryEntity;

public class SequenceFlowTakenEventHandler extends AbstractActivitiEventHandler
{
  @Override
  public void handleEvent(ActivitiEvent event, ProcessEngine processEngine)
  {
    // Any other event type fails here with ClassCastException before anything is stored, so this
    // handler belongs only on sequence-flow-taken events.
    ActivitiSequenceFlowTakenEvent sequenceFlowTakenEvent = (ActivitiSequenceFlowTakenEvent)event;

    Map data = new HashMap();
    putInMapIfNotNull(data, "id", sequenceFlowTakenEvent.getId());
    putInMapIfNotNull(data, "sourceActivityId", sequenceFlowTakenEvent.getSourceActivityId());
    putInMapIfNotNull(data, "sourceActivityName", sequenceFlowTakenEvent.getSourceActivityName());
    putInMapIfNotNull(data, "sourceActivityType", sequenceFlowTakenEvent.getSourceActivityType());
    putInMapIfNotNull(data, "sourceActivityBehaviorClass", sequenceFlowTakenEvent.getSourceActivityBehaviorClass());
    putInMapIfNotNull(data, "targetActivityId", sequenceFlowTakenEvent.getTargetActivityId());
    putInMapIfNotNull(data, "targetActivityName", sequenceFlowTakenEvent.getTargetActivityName());
    putInMapIfNotNull(data, "targetActivityType", sequenceFlowTakenEvent.getTargetActivityType());
    putInMapIfNotNull(data, "targetActivityBehaviorClass", sequenceFlowTakenEvent.getTargetActivityBehaviorClass());

    // These two fields come from the generic event accessors, not from the sequence-flow getters
    // used above.
    putInMapIfNotNull(data, "processDefinitionId", event.getProcessDefinitionId());
    putInMapIfNotNull(data, "processDefinitionKey", getProcessDefinitionKey(processEngine, event.getProcessDefinitionId()));
    // Uses the six-argument overload with no task id, as the activity created handler does.
    EventLogEntryEntity eventLogEntryEntity = createEventLogEntry(event, processEngine, event.getProcessDefinitionId(), event.getProcessInstanceId(), event.getExecutionId(), data);
    storeEventLogEntry(eventLogEntryEntity);
  }
}
