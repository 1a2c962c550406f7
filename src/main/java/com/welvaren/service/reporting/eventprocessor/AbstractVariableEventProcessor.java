/*
 * Base for variable processors, giving one document id per process instance and variable name.
 */
package com.welvaren.service.reporting.eventprocessor;

import java.util.Map;

public abstract class AbstractVariableEventProcessor extends AbstractActivitiEventProcessor {


    /**
     * Instance "10" and name "amount" give "10.amount"; a missing key appears as null in the id.
     */
    protected String generateId(Map<String, Object> data) {
        String processInstanceId = (String) data.get("processInstanceId");
        String variableName = (String) data.get("name");
        return processInstanceId + "." + variableName;
    }
    
}
