/*
 * Indexes variable-created events into the tenant's variables index, storing every field of the
 * event data except the variable's "value".
 */
package com.welvaren.service.reporting.eventprocessor;

import com.welvaren.domain.runtime.ProcessableEvent;
import com.welvaren.service.reporting.generators.ElasticSearchConstants;
import com.welvaren.service.reporting.searchClient.SearchClientResponseHandler;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.springframework.stereotype.Component;

@Component
public class VariableCreatedEventProcessor extends AbstractVariableEventProcessor {

    public static final String EVENT_TYPE = "VARIABLE_CREATED";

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
        // Copying lets "value" be removed without touching the caller's map. The tenant lookup
        // below still reads the original data, while both the generated id and the stored document
        // use the copy, so "value" takes part in neither.
        Map<String, Object> cleanedData = new HashMap<>(data);
        cleanedData.remove("value");

        analyticsClient.updateDocument(
            getIndexForTenant(reportingIndexManager, data),
            getIndexSuffix(),
            generateId(cleanedData),
            cleanedData,
            event,
            searchClientResponseHandler
        );
    }
}
