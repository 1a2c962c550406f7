/*
 * Writes a historic activity instance end event to the per-activity index. It keys the document by
 * the historic activity entity id, not by the composite id the activity started and completed
 * processors build. A blank activity name is filled from activityId, and the whole map is handed
 * to updateDocument.
 */
package com.welvaren.service.reporting.eventprocessor;

import com.welvaren.domain.runtime.ProcessableEvent;
import com.welvaren.service.reporting.searchClient.SearchClientResponseHandler;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.delegate.event.ActivitiEventType;
import org.springframework.stereotype.Component;

@Component
public class HistoricActivityEndedEventProcessor extends AbstractActivitiEventProcessor {
    
    @Override
    public String getEventType() {
        // The engine enum's constant name is the type string this processor answers to.
        return ActivitiEventType.HISTORIC_ACTIVITY_INSTANCE_ENDED.name();
    }

    @Override
    protected String getIndexSuffix() {
        // Same suffix as the other activity processors, so this shares their whitelist and index.
        return "process-instance-activities";
    }

    @Override
    protected void processEvent(ProcessEngine processEngine, ObjectMapper objectMapper, 
                                ProcessableEvent event, 
                                Map<String, Object> data, SearchClientResponseHandler handlingContext) {
        
        String activityName = (String) data.get("activityName");
        // An empty or missing activityName takes the value of activityId.
        if (activityName == null || "".equals(activityName)) {
            data.put("activityName", data.get("activityId"));
        }
        
        // historicActivityEntityId must be on the whitelist for this suffix, or it is stripped
        // earlier and null is passed as the id.
        String id = (String) data.get("historicActivityEntityId");
        // The full filtered map is sent, so every whitelisted field in the event overwrites or
        // adds to the stored document.
        analyticsClient.updateDocument(
                        getIndexForTenant(reportingIndexManager, data), 
                        getIndexSuffix(), id, data, event, handlingContext);
    }
}
