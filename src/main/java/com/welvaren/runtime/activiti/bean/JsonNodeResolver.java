package com.welvaren.runtime.activiti.bean;

import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.stereotype.Component;

/**
 * Turns a JSON value into a plain Java value: text, number, boolean, or null for a missing or
 * JSON null node. Objects and arrays stay JSON nodes.
 */
@Component
public class JsonNodeResolver {

    public Object resolve(JsonNode node) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return null;
        } else if (node.isTextual()) {
            return node.asText();
        } else if (node.isBoolean()) {
            return node.asBoolean();
        } else if (node.isIntegralNumber()) {
            return node.asLong();
        } else if (node.isNumber()) {
            return node.asDouble();
        }
        return node;
    }
}
