/*
 * Builds the rows of the engine's event log from engine events. Subclasses first gather an event's
 * fields into a mutable map with the activity, task or variable helpers, which leave out null
 * fields and look up the process definition key. They then pass that map to createEventLogEntry,
 * which adds the time stamp, user and tenant and serializes it, and finally hand the entry to
 * storeEventLogEntry. The store step needs an engine command running on the current thread, so it
 * only works while the engine is dispatching the event.
 */
package com.welvaren.service.reporting.eventhandler;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.engine.ActivitiException;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.event.ActivitiEntityEvent;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.delegate.event.ActivitiVariableEvent;
import org.activiti.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.identity.Authentication;
import org.activiti.engine.impl.persistence.entity.EventLogEntryEntity;
import org.activiti.engine.impl.persistence.entity.EventLogEntryEntityImpl;
import org.activiti.engine.impl.persistence.entity.HistoricActivityInstanceEntity;
import org.activiti.engine.repository.ProcessDefinition;
import org.apache.commons.lang3.StringUtils;

/**
 * Base of the handlers that write engine events into the engine's event log (ACT_EVT_LOG), from
 * where the event processing indexes them. The data of an entry is a JSON object of the event's
 * fields, with its time stamp, the authenticated user and the tenant of the process definition;
 * dates are written as milliseconds.
 */
public abstract class AbstractActivitiEventHandler implements ActivitiEventHandler {

    /**
     * The cast throws ClassCastException for events that carry no entity, so callers may pass only
     * entity events.
     */
    protected Object getEntityFromEvent(ActivitiEvent event) {
        return ((ActivitiEntityEvent) event).getEntity();
    }

    /**
     * Leaving nulls out keeps unset fields out of the serialized JSON; the map must be mutable.
     */
    protected void putInMapIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * Each call with a process definition id costs a repository lookup for the key.
     */
    protected Map<String, Object> handleCommonActivityFields(ProcessEngine processEngine, HistoricActivityInstanceEntity activity) {
        Map<String, Object> data = new HashMap<>();
        putInMapIfNotNull(data, "historicActivityEntityId", activity.getId());
        putInMapIfNotNull(data, "activityId", activity.getActivityId());
        putInMapIfNotNull(data, "activityName", activity.getActivityName());
        putInMapIfNotNull(data, "activityType", activity.getActivityType());
        putInMapIfNotNull(data, "assignee", activity.getAssignee());
        putInMapIfNotNull(data, "startTime", activity.getStartTime());
        putInMapIfNotNull(data, "processDefinitionId", activity.getProcessDefinitionId());
        putInMapIfNotNull(data, "processDefinitionKey", getProcessDefinitionKey(processEngine, activity.getProcessDefinitionId()));
        putInMapIfNotNull(data, "processInstanceId", activity.getProcessInstanceId());
        putInMapIfNotNull(data, "executionId", activity.getExecutionId());
        return data;
    }

    /**
     * Writes the same keys as the Activiti 6 variant, so entries from both engine versions have
     * the same shape.
     */
    protected Map<String, Object> handleCommonActivityFieldsA5(ProcessEngine processEngine,
            org.activiti5.engine.impl.persistence.entity.HistoricActivityInstanceEntity activity) {
        Map<String, Object> data = new HashMap<>();
        putInMapIfNotNull(data, "historicActivityEntityId", activity.getId());
        putInMapIfNotNull(data, "activityId", activity.getActivityId());
        putInMapIfNotNull(data, "activityName", activity.getActivityName());
        putInMapIfNotNull(data, "activityType", activity.getActivityType());
        putInMapIfNotNull(data, "assignee", activity.getAssignee());
        putInMapIfNotNull(data, "startTime", activity.getStartTime());
        putInMapIfNotNull(data, "processDefinitionId", activity.getProcessDefinitionId());
        putInMapIfNotNull(data, "processDefinitionKey", getProcessDefinitionKey(processEngine, activity.getProcessDefinitionId()));
        putInMapIfNotNull(data, "processInstanceId", activity.getProcessInstanceId());
        putInMapIfNotNull(data, "executionId", activity.getExecutionId());
        return data;
    }

    /**
     * priority is an int, so it is boxed and always written. tenantId is written only when
     * non-empty; when present, it stops createEventLogEntry from falling back to the definition's
     * tenant. For example, a task with tenant "" gets the tenant of its process definition, if
     * that is non-empty.
     */
    protected Map<String, Object> handleCommonTaskFields(ProcessEngine processEngine, DelegateTask task) {
        Map<String, Object> data = new HashMap<>();
        putInMapIfNotNull(data, "id", task.getId());
        putInMapIfNotNull(data, "name", task.getName());
        putInMapIfNotNull(data, "taskDefinitionKey", task.getTaskDefinitionKey());
        putInMapIfNotNull(data, "description", task.getDescription());
        putInMapIfNotNull(data, "assignee", task.getAssignee());
        putInMapIfNotNull(data, "owner", task.getOwner());
        putInMapIfNotNull(data, "category", task.getCategory());
        putInMapIfNotNull(data, "createTime", task.getCreateTime());
        putInMapIfNotNull(data, "dueDate", task.getDueDate());
        putInMapIfNotNull(data, "formKey", task.getFormKey());
        putInMapIfNotNull(data, "priority", task.getPriority());
        putInMapIfNotNull(data, "processDefinitionId", task.getProcessDefinitionId());
        putInMapIfNotNull(data, "processDefinitionKey", getProcessDefinitionKey(processEngine, task.getProcessDefinitionId()));
        putInMapIfNotNull(data, "processInstanceId", task.getProcessInstanceId());
        putInMapIfNotNull(data, "executionId", task.getExecutionId());
        if (StringUtils.isNotEmpty(task.getTenantId())) {
            data.put("tenantId", task.getTenantId());
        }
        return data;
    }

    protected Map<String, Object> handleCommonTaskFieldsA5(ProcessEngine processEngine, org.activiti5.engine.impl.persistence.entity.TaskEntity task) {
        // This compiles only because the Activiti 5 TaskEntity is assignable to DelegateTask, so
        // both versions share one field set.
        return handleCommonTaskFields(processEngine, task);
    }

    /**
     * The variable's name, ids and type, and its value under a key per kind of value (stringValue,
     * longValue, ...; other values as JSON text in jsonValue).
     */
    protected Map<String, Object> handleCommonVariableFields(ProcessEngine processEngine, ActivitiVariableEvent event) {
        Map<String, Object> data = new HashMap<>();
        putInMapIfNotNull(data, "name", event.getVariableName());
        putInMapIfNotNull(data, "processDefinitionId", event.getProcessDefinitionId());
        putInMapIfNotNull(data, "processDefinitionKey", getProcessDefinitionKey(processEngine, event.getProcessDefinitionId()));
        putInMapIfNotNull(data, "processInstanceId", event.getProcessInstanceId());
        putInMapIfNotNull(data, "executionId", event.getExecutionId());
        putInMapIfNotNull(data, "taskId", event.getTaskId());
        // A variable whose type is unknown gets no variableType key.
        if (event.getVariableType() != null) {
            data.put("variableType", event.getVariableType().getTypeName());
        }
        Object value = event.getVariableValue();
        // The first matching type wins, and each non-null value goes under exactly one key. For
        // example, Integer 5 becomes integerValue 5, and a List becomes jsonValue with its JSON
        // text. A null value adds no value key.
        if (value instanceof String) {
            data.put("stringValue", value);
        } else if (value instanceof Boolean) {
            data.put("booleanValue", value);
        } else if (value instanceof Long) {
            data.put("longValue", value);
        } else if (value instanceof Integer) {
            data.put("integerValue", value);
        } else if (value instanceof Short) {
            data.put("shortValue", value);
        } else if (value instanceof Double) {
            data.put("doubleValue", value);
        } else if (value instanceof Date) {
            data.put("dateValue", value);
        } else if (value != null) {
            try {
                data.put("jsonValue", getProcessEngineConfiguration(processEngine).getObjectMapper().writeValueAsString(value));
            } catch (Exception e) {
                data.put("jsonValue", value.toString());
            }
        }
        return data;
    }

    /**
     * Delegates with no execution or task id, so those columns stay null.
     */
    protected EventLogEntryEntity createEventLogEntry(ActivitiEvent event, ProcessEngine processEngine, String processDefinitionId,
            String processInstanceId, Map<String, Object> data) {
        return createEventLogEntry(event, processEngine, processDefinitionId, processInstanceId, null, null, data);
    }

    /**
     * Delegates with no task id.
     */
    protected EventLogEntryEntity createEventLogEntry(ActivitiEvent event, ProcessEngine processEngine, String processDefinitionId,
            String processInstanceId, String executionId, Map<String, Object> data) {
        return createEventLogEntry(event, processEngine, processDefinitionId, processInstanceId, executionId, null, data);
    }

    protected EventLogEntryEntity createEventLogEntry(ActivitiEvent event, ProcessEngine processEngine, String processDefinitionId,
            String processInstanceId, String executionId, String taskId, Map<String, Object> data) {
        // The engine clock is used rather than the system time, and the same Date goes into both
        // the entry column and the data, so the two always agree.
        Date timeStamp = getCurrentDate(processEngine);
        EventLogEntryEntity entry = new EventLogEntryEntityImpl();
        entry.setType(event.getType().name());
        entry.setProcessDefinitionId(processDefinitionId);
        entry.setProcessInstanceId(processInstanceId);
        entry.setExecutionId(executionId);
        entry.setTaskId(taskId);
        entry.setTimeStamp(timeStamp);
        // This adds keys to the caller's map, so the caller's map reflects the stored data
        // afterwards.
        putInMapIfNotNull(data, "timeStamp", timeStamp);

        // The user comes from the thread-bound authentication. Engine work without a user, such as
        // a job, leaves out both the userId column and the data key.
        String userId = Authentication.getAuthenticatedUserId();
        if (userId != null) {
            entry.setUserId(userId);
            data.put("userId", userId);
        }
        // This extra repository lookup happens only when neither the handler nor the task fields
        // already set a tenant.
        if (!data.containsKey("tenantId") && processDefinitionId != null) {
            ProcessDefinition processDefinition = processEngine.getRepositoryService().getProcessDefinition(processDefinitionId);
            if (StringUtils.isNotEmpty(processDefinition.getTenantId())) {
                data.put("tenantId", processDefinition.getTenantId());
            }
        }
        // A serialization failure is rethrown as ActivitiException inside the engine command that
        // raised the event, rather than being swallowed.
        try {
            entry.setData(getProcessEngineConfiguration(processEngine).getObjectMapper().writeValueAsBytes(data));
        } catch (Exception e) {
            throw new ActivitiException("Could not write the data of event " + event.getType(), e);
        }
        return entry;
    }

    /**
     * Inserts the entry with the engine command that raised the event.
     */
    protected void storeEventLogEntry(EventLogEntryEntity eventLogEntryEntity) {
        // Context.getCommandContext() is bound to the current thread, so this call must run during
        // event dispatch within an engine command. The entry is then written as part of that
        // command's work.
        Context.getCommandContext().getEventLogEntryEntityManager().insert(eventLogEntryEntity);
    }

    /**
     * A null id returns null, so putInMapIfNotNull simply leaves out processDefinitionKey for
     * tasks or variables without a process.
     */
    protected String getProcessDefinitionKey(ProcessEngine processEngine, String processDefinitionId) {
        if (processDefinitionId == null) {
            return null;
        }
        return processEngine.getRepositoryService().getProcessDefinition(processDefinitionId).getKey();
    }

    /**
     * The time follows the configured engine clock, which can differ from the system time when the
     * clock has been set.
     */
    protected Date getCurrentDate(ProcessEngine processEngine) {
        return getProcessEngineConfiguration(processEngine).getClock().getCurrentTime();
    }

    /**
     * The cast to the implementation class is what gives access to the clock and the object
     * mapper. It fails for any configuration that is not a ProcessEngineConfigurationImpl.
     */
    protected ProcessEngineConfigurationImpl getProcessEngineConfiguration(ProcessEngine processEngine) {
        return (ProcessEngineConfigurationImpl) processEngine.getProcessEngineConfiguration();
    }

    /**
     * Reads the BPMN model of the definition through the repository service; this takes the
     * arguments in the reverse order from the other helpers.
     */
    protected BpmnModel getBpmnModel(String processDefinitionId, ProcessEngine processEngine) {
        return processEngine.getRepositoryService().getBpmnModel(processDefinitionId);
    }
}
