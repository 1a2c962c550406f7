/*
 * Stores each completed task event as a document in the completed-tasks index. It uses the event's
 * id field as the document id and passes the filtered map to updateDocument.
 */
package com.welvaren.service.reporting.eventprocessor;

import com.welvaren.domain.runtime.ProcessableEvent;
import com.welvaren.service.reporting.searchClient.SearchClientResponseHandler;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.delegate.event.ActivitiEventType;
import org.springframework.stereotype.Component;

/**
 * Handles the {@link ActivitiEventType#TASK_COMPLETED} event.
 *
 */
@Component
public class TaskCompletedEventProcessor extends AbstractActivitiEventProcessor {

    @Override
    public String getEventType() {
        // Answers to the engine's TASK_COMPLETED constant name.
        return ActivitiEventType.TASK_COMPLETED.name();
    }
    
    @Override
    protected String getIndexSuffix() {
        // This suffix's mapping alone decides which task fields survive filtering.
        return "completed-tasks";
    }

    @Override
    protected void processEvent(final ProcessEngine processEngine, final ObjectMapper objectMapper, 
                                final ProcessableEvent event, 
                                final Map<String, Object> data, final SearchClientResponseHandler handlingContext) {

        // The id goes through toString, so a numeric id also works. A missing id throws
        // NullPointerException, which the base processEvent catches and logs.
        analyticsClient.updateDocument(
        				getIndexForTenant(reportingIndexManager, data), 
        				getIndexSuffix(), data.get("id").toString(), data, event, handlingContext);
    }
}
