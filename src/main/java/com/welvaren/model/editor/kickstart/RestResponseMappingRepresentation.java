/*
 * Maps one property of a REST call's JSON response, by name, to a process variable name and type.
 * All three are free strings, and nothing here checks them.
 */
package com.welvaren.model.editor.kickstart;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A property of a REST call's JSON response stored in a process variable.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RestResponseMappingRepresentation {

    protected String jsonPropertyName;
    protected String processVariableName;
    /**
     * A free string rather than an enum, so this class puts no limit on which type names are
     * allowed.
     */
    protected String processVariableType;

    public String getJsonPropertyName() {
        return jsonPropertyName;
    }

    public void setJsonPropertyName(String jsonPropertyName) {
        this.jsonPropertyName = jsonPropertyName;
    }

    public String getProcessVariableName() {
        return processVariableName;
    }

    public void setProcessVariableName(String processVariableName) {
        this.processVariableName = processVariableName;
    }

    public String getProcessVariableType() {
        return processVariableType;
    }

    public void setProcessVariableType(String processVariableType) {
        this.processVariableType = processVariableType;
    }

}
