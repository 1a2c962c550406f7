package com.welvaren.service.common;

/**
 * An output variable that a decision table calculated, with its value as text.
 */
public class AuditCalculatedValue {

    protected String name;
    protected String value;

    public AuditCalculatedValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
