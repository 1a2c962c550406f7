package com.welvaren.service.reporting.eventhandler;

import com.welvaren.api.reporting.ActivitiEventListenerConfigurer;
import com.welvaren.service.runtime.events.RuntimeEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.delegate.event.ActivitiEventType;
import org.activiti.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.activiti.engine.impl.event.logger.EventLogger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Captures the engine events for reporting into the engine's event log. The handlers of this
 * package take the process, activity, task and variable events they are registered for; every
 * other event goes to the engine's own event log handlers (activity started and completed, process
 * instance start and end, task completed, ...). Registered on the engine by the event processing
 * service when event.persistence.generation.enabled is true (the default), after the
 * ActivitiEventListenerConfigurer beans have configured it.
 */
@Component
public class ActivitiEventListener extends EventLogger implements RuntimeEventListener {

    @Autowired
    protected ProcessEngine processEngine;

    @Autowired
    protected Environment environment;

    @Autowired(required = false)
    protected List<ActivitiEventListenerConfigurer> configurers;

    protected Map<ActivitiEventType, List<ActivitiEventHandler>> activitiEventHandlers = new HashMap<>();

    @PostConstruct
    public void init() {
        ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl) processEngine.getProcessEngineConfiguration();
        setClock(configuration.getClock());
        setObjectMapper(configuration.getObjectMapper());

        addEventHandler(ActivitiEventType.HISTORIC_PROCESS_INSTANCE_CREATED, new HistoricProcessInstanceStartEventHandler());
        addEventHandler(ActivitiEventType.HISTORIC_PROCESS_INSTANCE_ENDED, new HistoricProcessInstanceEndEventHandler());
        addEventHandler(ActivitiEventType.HISTORIC_ACTIVITY_INSTANCE_CREATED, new HistoricActivityCreatedEventHandler());
        addEventHandler(ActivitiEventType.HISTORIC_ACTIVITY_INSTANCE_ENDED, new HistoricActivityEndEventHandler());
        addEventHandler(ActivitiEventType.SEQUENCEFLOW_TAKEN, new SequenceFlowTakenEventHandler());
        addEventHandler(ActivitiEventType.TASK_CREATED, new TaskCreatedEventHandler());
        addEventHandler(ActivitiEventType.TASK_ASSIGNED, new TaskAssignedEventHandler());
        addEventHandler(ActivitiEventType.VARIABLE_CREATED, new VariableCreatedEventHandler());
        addEventHandler(ActivitiEventType.VARIABLE_UPDATED, new VariableUpdatedEventHandler());
        addEventHandler(ActivitiEventType.VARIABLE_DELETED, new VariableDeletedEventHandler());

        if (configurers != null) {
            for (ActivitiEventListenerConfigurer configurer : configurers) {
                configurer.configure(this);
            }
        }
    }

    @Override
    public void onEvent(ActivitiEvent event) {
        List<ActivitiEventHandler> handlers = activitiEventHandlers.get(event.getType());
        if (handlers != null) {
            for (ActivitiEventHandler handler : handlers) {
                handler.handleEvent(event, processEngine);
            }
        } else {
            super.onEvent(event);
        }
    }

    /**
     * The handler takes this event type from the engine's own handler; handlers of one type run in
     * the order they were added.
     */
    public void addEventHandler(ActivitiEventType eventType, ActivitiEventHandler eventHandler) {
        activitiEventHandlers.computeIfAbsent(eventType, type -> new ArrayList<>()).add(eventHandler);
    }

    @Override
    public boolean isEnabled() {
        return environment.getProperty("event.persistence.generation.enabled", Boolean.class, Boolean.TRUE);
    }
}
