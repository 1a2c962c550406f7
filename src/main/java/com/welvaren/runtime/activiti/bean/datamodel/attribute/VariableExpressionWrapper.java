package com.welvaren.runtime.activiti.bean.datamodel.attribute;

/**
 * Wraps information about the structure of a entity variable.
 *
 */
public class VariableExpressionWrapper {

    private String variableExpression;

    public VariableExpressionWrapper(String variableExpression) {
        this.variableExpression = variableExpression;
    }

    /**
     * Determines whether a variable represents an entity variable.
     *
     * @return true is the variable holds an entity value.
     */
    public boolean isReferencingField() {
        // Any dot counts, so "a.b.c" is a field reference with container "a" and field "b.c".
        return variableExpression.contains(".");
    }

    /**
     * Obtains the variable name part of the entity definition.
     *
     * @return the container section of the entity variable
     */
    public String extractContainerName() {
        // Valid only when isReferencingField is true. Without a dot, indexOf returns -1 and
        // substring throws StringIndexOutOfBoundsException.
        return variableExpression.substring(0, variableExpression.indexOf("."));

    }

    /**
     * Obtains the field name part of the entity definition.
     *
     * @return the field part of the entity variable
     */
    public String extractFieldName() {
        return variableExpression.substring(variableExpression.indexOf(".") + 1);

    }
}
