/*
 * Contract for each reporting processor. It names the event type it handles and a priority, and it
 * processes a raw stored event together with a callback for the search client's response.
 */
package com.welvaren.service.reporting.eventprocessor;

import com.welvaren.domain.runtime.ProcessableEvent;
import com.welvaren.service.reporting.searchClient.SearchClientResponseHandler;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.activiti.engine.ProcessEngine;

public interface ActivitiEventProcessor {

    /**
     * Value the abstract base's getPriority returns.
     */
    int DEFAULT_PRIOTITY = 0;
    
    int getPriority();

    /**
     * @deprecated Not to be used anymore. Use {@link ActivitiEventProcessor#getEventType}
     */
    @Deprecated
    String eventType();

    String getEventType();

    /**
     * The ObjectMapper argument is what the base implementation uses to parse the event payload.
     */
    void processEvent(ProcessEngine processEngine, ObjectMapper mapping, ProcessableEvent event, SearchClientResponseHandler callback);

}
