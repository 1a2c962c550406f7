/*
 * Indexes task-created engine events: each event's data map is written as one document into the
 * tenant's completed-tasks index, keyed by the map's "id" entry, and the inherited analytics
 * client reports the outcome to the given handler.
 */
package com.welvaren.service.reporting.eventprocessor;

import com.welvaren.domain.runtime.ProcessableEvent;
import com.welvaren.service.reporting.generators.ElasticSearchConstants;
import com.welvaren.service.reporting.searchClient.SearchClientResponseHandler;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.delegate.event.ActivitiEventType;
import org.springframework.stereotype.Component;

@Component
public class TaskCreatedEventProcessor extends AbstractActivitiEventProcessor {
    @Override
    public String getEventType() {
        return ActivitiEventType.TASK_CREATED.name();
    }

    @Override
    protected String getIndexSuffix() {
        return ElasticSearchConstants.INDEX_COMPLETED_TASKS;
    }

    @Override
    protected void processEvent(
        ProcessEngine processEngine,
        ObjectMapper objectMapper,
        ProcessableEvent event,
        Map<String, Object> data,
        SearchClientResponseHandler handler
    ) {
        // The document id is the text of data's "id" entry, so an event without that entry fails
        // here with a NullPointerException, and repeated events carrying one id all target the
        // same document id.
        analyticsClient.updateDocument(
            getIndexForTenant(reportingIndexManager, data),
            getIndexSuffix(),
            data.get("id").toString(),
            data,
            event,
            handler
        );
    }
}
