/*
 * Dispatches engine events to handlers kept per event type. After injection, init registers one
 * handler that deletes chosen historic variables when a historic process instance ends, unless the
 * event.persistence.generation.enabled property is false. onEvent then looks up the handlers for
 * the event's type and runs them in registration order with the injected process engine.
 */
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class DataPersistenceListener
  implements RuntimeEventListener
{
  protected static final Logger logger = LoggerFactory.getLogger(DataPersistenceListener.class);
  @Autowired(required=false)
  protected ActivitiEventListenerConfigurer configurer;
  @Autowired
  protected ProcessEngine processEngine;
  @Autowired
  protected Environment environment;
  /**
   * Maps each event type to its handlers in call order. Only addEventHandler and setEventHandlers
   * write it; setEventHandlers replaces the whole map, which drops the handler added at init.
   */
  protected Map<ActivitiEventType, List<ActivitiEventHandler>> eventHandlers = new HashMap();

  @PostConstruct
  public void init() {
    // Runs after field injection, so environment is already set when isEnabled reads it.
    instantiatePersistentHandler();
  }

  public void onEvent(ActivitiEvent event) {
    List<ActivitiEventHandler> handlers = this.eventHandlers.get(event.getType());

    // A type with no registered handler does no work. When the listener is disabled the map stays
    // empty unless a caller registers handlers later, so every event takes this path.
    if (handlers != null) {
      for (ActivitiEventHandler eventHandler : handlers)
        eventHandler.handleEvent(event, this.processEngine);
    }
  }

  protected void instantiatePersistentHandler()
  {
    if (!isEnabled()) {
      logger.info("DataPersistenceListener is disabled");
      return;
    }
    ActivitiEventHandler handler = new ProcessCompletedDataPersistenceEventHandler();
    addEventHandler(ActivitiEventType.HISTORIC_PROCESS_INSTANCE_ENDED, handler);
  }

  public void addEventHandler(ActivitiEventType eventType, ActivitiEventHandler eventHandler)
  {
    if (!this.eventHandlers.containsKey(eventType)) {
      // The first handler for a type creates that type's list. Registering the same handler twice
      // makes it run twice for each event.
      this.eventHandlers.put(eventType, new ArrayList(1));
    }
    List eventTypeHandlers = (List)this.eventHandlers.get(eventType);
    eventTypeHandlers.add(eventHandler);
  }

  public boolean isFailOnException()
  {
    return false;
  }

  public ProcessEngine getProcessEngine() {
    return this.processEngine;
  }

  public void setProcessEngine(ProcessEngine processEngine) {
    this.processEngine = processEngine;
  }

  public Map<ActivitiEventType, List<ActivitiEventHandler>> getEventHandlers() {
    return this.eventHandlers;
  }

  public void setEventHandlers(Map<ActivitiEventType, List<ActivitiEventHandler>> eventHandlers) {
    this.eventHandlers = eventHandlers;
  }

  @Override
  public boolean isEnabled() {
    // A missing property counts as enabled. Registration is skipped only when the value converts
    // to false.
    return this.environment.getProperty("event.persistence.generation.enabled", Boolean.class, Boolean.valueOf(true)).booleanValue();
  }
}
