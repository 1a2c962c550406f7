package com.welvaren.service.runtime.fieldexpression;

import java.util.Map;

/**
 * A part of a {@link FormValueExpression}: literal text or the value of a form field.
 */
public abstract class FormValueSegment {

    /**
     * The text of this segment for the given form field values (by field id) and variable types
     * (by variable name).
     */
    public abstract String getStringValue(Map<String, Object> fieldValues, Map<String, String> variableTypes);

}
