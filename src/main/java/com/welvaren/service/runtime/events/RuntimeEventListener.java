package com.welvaren.service.runtime.events;

import org.activiti.engine.delegate.event.ActivitiEventListener;

/**
 * An engine event listener bean; the event processing service adds it to the engine when enabled.
 */
public interface RuntimeEventListener extends ActivitiEventListener {

    boolean isEnabled();

}
