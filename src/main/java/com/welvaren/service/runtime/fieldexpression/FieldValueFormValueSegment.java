package com.welvaren.service.runtime.fieldexpression;

import com.welvaren.util.ISO8601Utils;

import java.util.Date;
import java.util.Map;

/**
 * A ${fieldId} placeholder, filled with the value of that form field.
 */
public class FieldValueFormValueSegment extends FormValueSegment {

    protected String fieldId;

    public FieldValueFormValueSegment(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldId() {
        return fieldId;
    }

    /**
     * A missing or null value gives an empty text. An option picked in a choice field (a map with
     * an "id") gives its id, a date gives ISO 8601 text, any other value its text.
     */
    @Override
    public String getStringValue(Map<String, Object> fieldValues, Map<String, String> variableTypes) {
        Object value = fieldValues != null ? fieldValues.get(fieldId) : null;
        if (value == null) {
            return "";
        }
        if (value instanceof Map && ((Map<?, ?>) value).containsKey("id")) {
            Object id = ((Map<?, ?>) value).get("id");
            return id != null ? id.toString() : "";
        }
        if (value instanceof Date) {
            return ISO8601Utils.format((Date) value, true);
        }
        return value.toString();
    }
}
