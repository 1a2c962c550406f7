package com.welvaren.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Converts a value (e.g. a metadata property of a document) to a process variable type: "string",
 * "integer", "long", "double", "boolean" or "date".
 */
public final class VariableConverter {

    private VariableConverter() {
    }

    /**
     * Returns the value converted to the type. A null value stays null; a null or unknown type
     * leaves the value as it is. Dates become ISO 8601 text as strings, and text is read as ISO
     * 8601 as a date; a number as a date is taken as milliseconds since 1970.
     *
     * @throws IllegalArgumentException when the value cannot be converted (e.g. "abc" to a long)
     */
    public static Object convertValue(Object value, String type) {
        if (value == null || type == null) {
            return value;
        }

        switch (type) {
            case "string":
                if (value instanceof Date) {
                    return ISO8601Utils.format((Date) value, true);
                }
                if (value instanceof Calendar) {
                    return ISO8601Utils.format(((Calendar) value).getTime(), true);
                }
                return value.toString();

            case "integer":
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                }
                return Integer.valueOf(value.toString().trim());

            case "long":
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                if (value instanceof Date) {
                    return ((Date) value).getTime();
                }
                return Long.valueOf(value.toString().trim());

            case "double":
                if (value instanceof Number) {
                    return ((Number) value).doubleValue();
                }
                return Double.valueOf(value.toString().trim());

            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                return Boolean.valueOf(value.toString().trim());

            case "date":
                if (value instanceof Date) {
                    return value;
                }
                if (value instanceof Calendar) {
                    return ((Calendar) value).getTime();
                }
                if (value instanceof Number) {
                    return new Date(((Number) value).longValue());
                }
                return ISO8601Utils.parse(value.toString());

            default:
                return value;
        }
    }
}
