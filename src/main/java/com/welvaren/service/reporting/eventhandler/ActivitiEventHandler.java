package com.welvaren.service.reporting.eventhandler;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.delegate.event.ActivitiEvent;

/**
 * Handles one kind of engine event for the event listeners of this package.
 */
public interface ActivitiEventHandler {

    void handleEvent(ActivitiEvent event, ProcessEngine processEngine);

}
