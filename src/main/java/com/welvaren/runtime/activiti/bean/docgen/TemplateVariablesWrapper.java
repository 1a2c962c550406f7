/*
 * Gives templates a lookup object, reachable through the record's "variables" field, whose get
 * method reads a process variable by name. Each value can be replaced by the optional processor,
 * and a null result becomes a fallback string so templates never receive null.
 */
package com.welvaren.runtime.activiti.bean.docgen;

import com.welvaren.api.docgen.TemplateVariableProcessor;
import com.welvaren.domain.runtime.RuntimeDocumentTemplate;

import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;

public class TemplateVariablesWrapper {
    
    /**
     * Fallback text used when a value is null and the caller gives no non-null fallback of its
     * own.
     */
    private static final String DEFAULT_NULL_VALUE_RETURN = "UNKNOWN VALUE";

    protected DelegateExecution execution;
    protected Map<String, Object> variables;
    protected TemplateVariableProcessor templateVariableProcessor; 
    protected RuntimeDocumentTemplate runtimeDocumentTemplate;
    
    public TemplateVariablesWrapper(DelegateExecution execution, TemplateVariableProcessor templateVariableProcessor, RuntimeDocumentTemplate runtimeDocumentTemplate) {
        this.execution = execution;
        // The variables map is read once here; later lookups use this map and do not ask the
        // execution again.
        this.variables = execution.getVariables();
        this.templateVariableProcessor = templateVariableProcessor;
        this.runtimeDocumentTemplate = runtimeDocumentTemplate;
    }
    
    public Object get(String variableName) {
        return get(variableName, DEFAULT_NULL_VALUE_RETURN);
    }
    
    public Object get(String variableName, String valueWhenNull) {
        Object value = variables.get(variableName);
        if (templateVariableProcessor != null) {
            // The processor runs even when the variable is absent, so it can supply a value for a
            // missing name or replace one with null.
            value = templateVariableProcessor.process(runtimeDocumentTemplate, execution, variableName, value);
        }
        if (value == null) {
            // A null fallback from the caller falls back in turn to the default; for example
            // get("x", null) with x missing and no processor returns "UNKNOWN VALUE".
            if (valueWhenNull != null) {
                return valueWhenNull;
            }
            return DEFAULT_NULL_VALUE_RETURN;
        }
        return value;
    }

}
