/*
 * Records variable-deleted events by passing the full event data to the analytics client's
 * updateDocument on the tenant's variables index, under an id that the inherited generateId
 * derives from that data.
 */
package com.welvaren.service.reporting.eventprocessor;

import com.welvaren.domain.runtime.ProcessableEvent;
import com.welvaren.service.reporting.generators.ElasticSearchConstants;
import com.welvaren.service.reporting.searchClient.SearchClientResponseHandler;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.springframework.stereotype.Component;

@Component
public class VariableDeletedEventProcessor extends AbstractVariableEventProcessor {

    public static final String EVENT_TYPE = "VARIABLE_DELETED";

    @Override
    public String getEventType() {
        return EVENT_TYPE;
    }

    @Override
    protected String getIndexSuffix() {
        return ElasticSearchConstants.INDEX_VARIABLES;
    }

    @Override
    protected void processEvent(
        ProcessEngine processEngine,
        ObjectMapper objectMapper,
        ProcessableEvent event,
        Map<String, Object> data,
        SearchClientResponseHandler searchClientResponseHandler
    ) {
        // Unlike the created processor, the data goes in unfiltered, so any "value" entry the
        // event carries reaches both generateId and the stored document.
        analyticsClient.updateDocument(
            getIndexForTenant(reportingIndexManager, data),
            getIndexSuffix(),
            generateId(data),
            data,
            event,
            searchClientResponseHandler
        );
    }
}
