/*
 * Records an activity's completion on the per-activity document it shares with the started event.
 * It fills in a missing activity name and moves timeStamp into an endTime list. It then sends a
 * scripted update that appends the end time to an existing document and, when a start time is
 * already present, sets duration. The prepared data map is passed along with the script, so a
 * completion that arrives before its start still produces a document.
 */
package com.welvaren.service.reporting.eventprocessor;

import com.welvaren.domain.runtime.ProcessableEvent;
import com.welvaren.service.reporting.searchClient.SearchClientResponseHandler;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.impl.util.CollectionUtil;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.springframework.stereotype.Component;

@Component
public class ActivityCompletedEventProcessor extends AbstractActivityEventProcessor {

    /**
     * Type string returned by getEventType.
     */
    public static final String EVENT_TYPE = "ACTIVITY_COMPLETED";
    
    /**
     * Script steps: create the endTime list if absent, append params.endTime, and if startTime
     * exists set duration to this end minus the latest start. For example, startTime [1000] and an
     * end of 1500 give endTime [..., 1500] and duration 500.
     */
    private static final String scriptCode = 
                    "if (!ctx._source.containsKey(\"endTime\")){" +
                        "ctx._source.endTime = new java.util.ArrayList();" +
                    "}" +
                    NEWLINE +
                    "ctx._source.endTime.add(params.endTime);" + NEWLINE +
                    "if (ctx._source.containsKey(\"startTime\")){" +
                        "ctx._source.duration = params.endTime - ctx._source.startTime.get(ctx._source.startTime.size() - 1);" +
                    "}"; 
    
    
    @Override
    public String getEventType() {
        return EVENT_TYPE;
    }

    @Override
    protected String getIndexSuffix() {
        // Shared with the started and historic activity processors, so they use one whitelist and
        // one index type.
        return "process-instance-activities";
    }

    @Override
    protected void processEvent(ProcessEngine processEngine, ObjectMapper objectMapper, ProcessableEvent event, Map<String, Object> data, SearchClientResponseHandler handlingContext) {
        String activityName = (String) data.get("activityName");
        // An empty or missing name falls back to activityId, so the report still has a label.
        if (activityName == null || "".equals(activityName)) {
            data.put("activityName", data.get("activityId"));
        }
        
        Object endTime = data.get("timeStamp");
        // Stored as a one-element list so a newly created document has the list shape the script
        // appends to on later updates.
        data.put(FIELD_END_TIME, Collections.singletonList(endTime));
        
        // Removed so the raw timestamp is not written next to endTime.
        data.remove("timeStamp");
        
        // This is the same id the started processor computes, which is what joins the two events
        // on one document.
        String id = generateActivityIdForElasticSearch(data);
        
        // This will either perform a create or an update.
        // (this means that the completed event can arrive before the start event ...)
        Script script = new Script(
                ScriptType.INLINE, SCRIPT_LANG_PAINLESS, 
                scriptCode,
                CollectionUtil.singletonMap(FIELD_END_TIME, endTime)
        );
        // The index comes from the tenant in the data, and the suffix doubles as the document
        // type.
        analyticsClient.updateDocumentWithScript(
                        getIndexForTenant(reportingIndexManager, data), getIndexSuffix(), id, 
                        script, data, event, handlingContext);
    }
}
