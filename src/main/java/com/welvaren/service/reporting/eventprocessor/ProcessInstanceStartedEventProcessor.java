/*
 * Stores the process instance start event in the process-instances index. It takes the event's id
 * field as the document id and passes the filtered map through updateDocument unchanged.
 */
package com.welvaren.service.reporting.eventprocessor;

import com.welvaren.domain.runtime.ProcessableEvent;
import com.welvaren.service.reporting.searchClient.SearchClientResponseHandler;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.springframework.stereotype.Component;

@Component
public class ProcessInstanceStartedEventProcessor extends AbstractActivitiEventProcessor {

    /**
     * Type string returned by getEventType.
     */
    public static final String EVENT_TYPE = "PROCESSINSTANCE_START";
    
    @Override
    public String getEventType() {
        return EVENT_TYPE;
    }

    @Override
    protected String getIndexSuffix() {
        // Same suffix as the other process-instance processors, so they share one whitelist.
        return "process-instances";
    }

    @Override
    protected void processEvent(ProcessEngine processEngine, ObjectMapper objectMapper, 
    		                    ProcessableEvent event,
                                Map<String, Object> data, SearchClientResponseHandler handlingContext) {
        
        // A whitelist without id removes the key first, leaving null as the document id.
        String id = (String) data.get("id");
        // The index comes from the tenant resolved from the data.
        analyticsClient.updateDocument(
        				getIndexForTenant(reportingIndexManager, data), 
        				getIndexSuffix(), id, data, event, handlingContext);

    }
}
