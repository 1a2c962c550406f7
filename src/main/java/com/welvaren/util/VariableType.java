package com.welvaren.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Locale;

/**
 * The process variable types a REST call task maps parts of a JSON answer into.
 */
public enum VariableType {

    STRING, INTEGER, LONG, DOUBLE, BOOLEAN, DATE;

    /**
     * The JSON value converted to this type by {@link VariableConverter}. JSON null gives null; an
     * object or array is taken as its JSON text.
     */
    public Object convertVariable(JsonNode node) {
        Object value;
        if (node.isNumber()) {
            value = node.numberValue();
        } else if (node.isBoolean()) {
            value = node.booleanValue();
        } else if (node.isValueNode()) {
            value = node.isNull() ? null : node.asText();
        } else {
            value = node.toString();
        }
        return VariableConverter.convertValue(value, name().toLowerCase(Locale.ROOT));
    }
}
