/*
 * Placeholder part of a value expression: reads the named process variable, turning null into an
 * empty string and anything else into String.valueOf.
 */
package com.welvaren.runtime.activiti;

import org.activiti.engine.delegate.DelegateExecution;

public class RestCallFieldValueSegment extends RestCallValueSegment {
    
    protected String fieldId;
    
    public RestCallFieldValueSegment(String fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public String getStringValue(DelegateExecution execution) {
        Object value = execution.getVariable(fieldId);
        if (value == null) {
            return "";
        }
        return String.valueOf(value);
    }

}
