package com.welvaren.service.runtime.fieldexpression;

import java.util.Map;

/**
 * Plain text between ${fieldId} placeholders, the same for all field values.
 */
public class LiteralFormValueSegment extends FormValueSegment {

    protected String value;

    public LiteralFormValueSegment(String value) {
        this.value = value;
    }

    @Override
    public String getStringValue(Map<String, Object> fieldValues, Map<String, String> variableTypes) {
        return value;
    }
}
