/*
 * Reads values out of a Jackson tree by a path written as dots and brackets, such as
 * "items[0].name". getProperty walks the path one step at a time and returns null with a warning
 * when a step fails; readAsText builds on it to give the value as text.
 */
package com.welvaren.util;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONUtil {

    private static final Logger logger = LoggerFactory.getLogger(JSONUtil.class);

    /**
     * An empty or null property returns the given node itself. Otherwise the walk needs a non-null
     * starting node.
     */
    public static JsonNode getProperty(JsonNode jsonNode, String property) {

        if (StringUtils.isEmpty(property)) {
            return jsonNode;
        }

        // Splitting on ".", "[" and "]" turns "items[0].name" into "items", "0", "", "name". The
        // empty part between "]" and "." is skipped by the check below.
        String[] complexPropertyParts = property.split("\\.|\\[|\\]");
        JsonNode jsonPart = jsonNode;
        for (String complexPropertyPart : complexPropertyParts) {

            if (!complexPropertyPart.isEmpty()) {

                // An array step must be a number. A non-numeric part gives null with a warning,
                // and an index past the end yields no node, which gives null through the check
                // below.
                if (jsonPart.isArray()) {
                    try {
                        jsonPart = jsonPart.get(Integer.parseInt(complexPropertyPart));
                    } catch (NumberFormatException ne) {
                        logger.warn("Property configuration '" + property + "' has invalid index");
                        return null;
                    }
                } else {
                    jsonPart = jsonPart.get(complexPropertyPart);
                }
                if (jsonPart == null) {

                    // Somehow the property configured here does not return a value
                    logger.warn("Property configuration '" + property + "' evaluated to a non-existing property");
                    return null;
                }
            }
        }

        return jsonPart;
    }

    /**
     * Returns null both when the path does not resolve and when it resolves to JSON null; any
     * other node is returned as asText.
     */
    public static String readAsText(JsonNode jsonNode, String property) {
        JsonNode propertyNode = getProperty(jsonNode, property);
        if (propertyNode != null && !propertyNode.isNull()) {
            return propertyNode.asText();
        }
        return null;
    }
}
