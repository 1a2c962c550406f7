package com.welvaren.runtime.activiti.bean;

import org.activiti.engine.delegate.DelegateExecution;
import org.springframework.stereotype.Component;

/**
 * Registered as "defaultVariableRenderer", although it does not implement VariableRenderer.
 */
@Component("defaultVariableRenderer")
public class VariableValueBean {

    /**
     * Get a variable value from an execution
     */
    public String render(DelegateExecution execution, String variableName) {
        Object variableValue = execution.getVariable(variableName);
        
        // An unset variable renders as an empty string, never as "null".
        if (variableValue == null) {
            return "";
        }
        
        // use a simple toString
        return variableValue.toString();
    }
}
