package com.welvaren.api.reporting;

import com.welvaren.service.reporting.eventhandler.ActivitiEventListener;

/**
 * <p>This interface can be implemented by custom classes in order to be further configure
 * the ActivitiEventListeners that are used during activiti event reporting.</p>
 * 
 * <p>Implementations must have a Spring Bean that is of type <code>ActivitiEventListener</code> and is scoped as a prototype
 * for each tenant.</p>
 * 
 * <p>The bean will be initialised with all the values it needs to capture events for that tenant.</p>
 */
public interface ActivitiEventListenerConfigurer {
    
    /**
     * Receives one tenant's listener, already initialised for that tenant, so changes made here
     * affect only that tenant's instance.
     */
    void configure(ActivitiEventListener eventListener);

}
