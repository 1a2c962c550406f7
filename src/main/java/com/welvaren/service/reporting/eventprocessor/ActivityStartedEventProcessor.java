/*
 * Records an activity's start on the same per-activity document the completed processor writes. It
 * fills a missing activity name from activityId and turns timeStamp into a startTime list. It
 * sends a scripted update that appends the start and, if an end is already stored, computes
 * duration. The data map goes along with the script, so a start that arrives after its completion
 * still updates the existing document.
 */
package com.welvaren.service.reporting.eventprocessor;

import com.welvaren.domain.runtime.ProcessableEvent;
import com.welvaren.service.reporting.searchClient.SearchClientResponseHandler;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.impl.util.CollectionUtil;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.springframework.stereotype.Component;

@Component
public class ActivityStartedEventProcessor extends AbstractActivityEventProcessor {

    /**
     * Type string returned by getEventType.
     */
    public static final String EVENT_TYPE = "ACTIVITY_STARTED";
    /**
     * Script steps: ensure a startTime list, append params.startTime, and if endTime exists set
     * duration to the latest end minus this start. For example, endTime [2000] and a start of 1200
     * give duration 800; without an end, duration is left untouched.
     */
    private static final String scriptCode = 
                    "if (!ctx._source.containsKey(\"startTime\")){" +
                        "ctx._source.startTime = new java.util.ArrayList();" +
                    "}" +
                    NEWLINE +
                    "ctx._source.startTime.add(params.startTime);" + 
                    NEWLINE +
                    "if (ctx._source.containsKey(\"endTime\")){" +
                        "ctx._source.duration = ctx._source.endTime.get(ctx._source.endTime.size() - 1) - params.startTime;" +
                    "}";
    
    @Override
    public String getEventType() {
        return EVENT_TYPE;
    }

    @Override
    protected String getIndexSuffix() {
        return "process-instance-activities";
    }

    @Override
    protected void processEvent(ProcessEngine processEngine, ObjectMapper objectMapper, ProcessableEvent event, Map<String, Object> data, SearchClientResponseHandler handlingContext) {
        String activityName = (String) data.get("activityName");
        // A blank name is replaced by the activity id so the activity still has a readable label.
        if (activityName == null || "".equals(activityName)) {
            data.put("activityName", data.get("activityId"));
        }
        
        Object startTime = data.get("timeStamp");
        // A single-element list matches the list the script grows when the document already
        // exists.
        data.put(FIELD_START_TIME, Arrays.asList(startTime));
        
        // Dropping timeStamp keeps only startTime in the stored document.
        data.remove("timeStamp");
        
        // Uses the composite id from the base class so the completed event updates this same
        // document.
        String id = generateActivityIdForElasticSearch(data);

        // This will either perform a create or an update.
        // (this means that the started event can arrive after the end event ...)
        Script script = new Script(
                ScriptType.INLINE, SCRIPT_LANG_PAINLESS,
                scriptCode,                
                CollectionUtil.singletonMap(FIELD_START_TIME, startTime)
        );
        // The tenant in the data chooses the index; the suffix is also sent as the document type.
        analyticsClient.updateDocumentWithScript(
                        getIndexForTenant(reportingIndexManager, data),
                        getIndexSuffix(), id, 
                        script, data, event, handlingContext);
    }
}
