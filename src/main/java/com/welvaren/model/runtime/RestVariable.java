package com.welvaren.model.runtime;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A variable of a task or process as the REST layer shows it: name, type name (e.g. "string",
 * "date"), value and scope ("local" to the task or "global" to its execution).
 */
public class RestVariable {

    public enum RestVariableScope {
        LOCAL, GLOBAL;

        @JsonValue
        public String toJsonValue() {
            return name().toLowerCase();
        }

        @JsonCreator
        public static RestVariableScope fromJsonValue(String value) {
            return getScopeFromString(value);
        }
    }

    protected String name;
    protected String type;
    protected Object value;
    protected RestVariableScope variableScope;

    /**
     * Returns the scope named by the text, ignoring case, or null for null or any other text.
     */
    public static RestVariableScope getScopeFromString(String scope) {
        if (scope != null) {
            for (RestVariableScope value : RestVariableScope.values()) {
                if (value.name().equalsIgnoreCase(scope)) {
                    return value;
                }
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @JsonProperty("scope")
    public RestVariableScope getVariableScope() {
        return variableScope;
    }

    @JsonProperty("scope")
    public void setVariableScope(RestVariableScope variableScope) {
        this.variableScope = variableScope;
    }
}
