/*
 * Fixed text part of a value expression, returned unchanged whatever the execution's variables
 * are.
 */
package com.welvaren.runtime.activiti;

import org.activiti.engine.delegate.DelegateExecution;

public class RestCallLiteralValueSegment extends RestCallValueSegment {
    protected String value;

    public RestCallLiteralValueSegment(String value) {
        this.value = value;
    }

    @Override
    public String getStringValue(DelegateExecution execution) {
        return value;
    }
}
