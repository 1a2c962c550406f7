/*
 * Stores a visibility condition as a singly linked chain in which each node holds one comparison.
 * Each side names its operand by form field id or REST response id, and the right side may also be
 * a literal. Nothing here evaluates the condition. Unknown JSON properties are skipped on read.
 */
package com.welvaren.model.editor.form;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A condition on a field's visibility: the left side (a form field or a REST response value) is
 * compared by the operator with a value or another field, and may be chained to a next condition
 * with "and" / "or".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConditionRepresentation {

    protected String leftFormFieldId;
    protected String leftRestResponseId;
    protected String operator;
    /**
     * Typed Object, so a literal keeps the JSON shape it was read with, such as a string, number
     * or boolean.
     */
    protected Object rightValue;
    protected String rightFormFieldId;
    protected String rightRestResponseId;
    protected String nextConditionOperator;
    /**
     * A nested object rather than a list, so a chain of three conditions is three levels deep in
     * JSON. A null nextCondition ends the chain.
     */
    protected ConditionRepresentation nextCondition;

    public String getLeftFormFieldId() {
        return leftFormFieldId;
    }

    public void setLeftFormFieldId(String leftFormFieldId) {
        this.leftFormFieldId = leftFormFieldId;
    }

    public String getLeftRestResponseId() {
        return leftRestResponseId;
    }

    public void setLeftRestResponseId(String leftRestResponseId) {
        this.leftRestResponseId = leftRestResponseId;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public Object getRightValue() {
        return rightValue;
    }

    public void setRightValue(Object rightValue) {
        this.rightValue = rightValue;
    }

    public String getRightFormFieldId() {
        return rightFormFieldId;
    }

    public void setRightFormFieldId(String rightFormFieldId) {
        this.rightFormFieldId = rightFormFieldId;
    }

    public String getRightRestResponseId() {
        return rightRestResponseId;
    }

    public void setRightRestResponseId(String rightRestResponseId) {
        this.rightRestResponseId = rightRestResponseId;
    }

    public String getNextConditionOperator() {
        return nextConditionOperator;
    }

    public void setNextConditionOperator(String nextConditionOperator) {
        this.nextConditionOperator = nextConditionOperator;
    }

    public ConditionRepresentation getNextCondition() {
        return nextCondition;
    }

    public void setNextCondition(ConditionRepresentation nextCondition) {
        this.nextCondition = nextCondition;
    }
}
