/*
 * Shared base for processors that write one document per activity execution. It holds the field
 * names used by the activity scripts and builds a composite document id. The started and completed
 * processors both derive their id here from the same four fields, so their updates meet on one
 * document.
 */
package com.welvaren.service.reporting.eventprocessor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractActivityEventProcessor extends AbstractActivitiEventProcessor {

    private static final Logger logger = LoggerFactory.getLogger(AbstractActivityEventProcessor.class);

    protected static final String SOURCE_RETURN_FIELD = "_source";

    protected static final String FIELD_START_TIME = "startTime";
    protected static final String FIELD_END_TIME = "endTime";
    protected static final String FIELD_DURATION = "duration";

    /**
     * Joins four fields with dots. For example, definition "p:1:5", instance "10", execution "12"
     * and activity "task1" give "p:1:5.10.12.task1"; a missing field shows up as the text null.
     */
    protected String generateActivityIdForElasticSearch(Map<String, Object> data) {
        String processDefinitionId = (String) data.get("processDefinitionId");
        String processInstanceId = (String) data.get("processInstanceId");
        String executionId = (String) data.get("executionId");
        String activityId = (String) data.get("activityId");
        String id = processDefinitionId + "." + processInstanceId + "." + executionId + "." + activityId;
        return id;
    }

}
