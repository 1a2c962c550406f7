/*
 * Flat Jackson bean that carries the fields of every condition style at once. Nothing here checks
 * which fields are set, so a reader must use the type and the fields present to work out which
 * style applies. Conditions form a singly linked list through nextCondition. Every accessor stores
 * or returns its field exactly as given, and unknown JSON properties are skipped on read, so a
 * property with an unexpected name is dropped rather than failing the parse.
 */
package com.welvaren.model.editor.kickstart;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The condition on the flow into a choice branch. Old-style conditions use fieldId/outcomeFormId/
 * responseVariableName with value; new ones compare a left and a right side and may chain a next
 * condition; type "static" gives the expression as staticValue.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FlowCondition {

    /**
     * Plain string with no enum or check; any value read from JSON is kept, including one this
     * class does not know.
     */
    protected String type;
    protected String fieldId;
    protected String fieldName;
    /**
     * Typed as Object, so the compared value keeps its JSON kind (string, number, boolean, list or
     * map), unlike rightValue, which is a String.
     */
    protected Object value;
    /**
     * An old-style outcome test names a form by id and by name, together with the outcome chosen
     * on it.
     */
    protected String outcomeFormId;
    protected String outcomeFormName;
    protected String outcomeName;
    /**
     * A third old-style left side beside fieldId and the outcome fields; this class does not stop
     * more than one of them being set.
     */
    protected String responseVariableName;
    /**
     * New-style left side: a form field with its type, a form outcome by form id and name, or a
     * REST response with its type. Several may be set at once, and nothing here says which one
     * wins.
     */
    protected String leftFormFieldId;
    protected String leftFormFieldType;
    protected String leftOutcomeFormId;
    protected String leftOutcomeFormName;
    protected String leftRestResponseId;
    protected String leftRestResponseType;
    /**
     * Free string; no set of operators is defined or checked in this class.
     */
    protected String operator;
    /**
     * The right side mirrors the left but has no type fields, and it adds an outcome name and a
     * constant value.
     */
    protected String rightFormFieldId;
    protected String rightOutcomeFormId;
    protected String rightOutcomeFormName;
    protected String rightOutcomeName;
    protected String rightRestResponseId;
    /**
     * A constant right side held as a String, whereas the old-style value is an Object.
     */
    protected String rightValue;
    /**
     * Stored as given; this class neither parses nor checks the expression.
     */
    protected String staticValue;
    /**
     * Links this condition to nextCondition; it has no effect on its own when nextCondition is
     * null, and nothing checks that the two are set together.
     */
    protected String nextConditionOperator;
    /**
     * Jackson reads nested conditions recursively, so a JSON chain of three gives A.nextCondition
     * = B and B.nextCondition = C, with C.nextCondition null.
     */
    protected FlowCondition nextCondition;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getOutcomeFormId() {
        return outcomeFormId;
    }

    public void setOutcomeFormId(String outcomeFormId) {
        this.outcomeFormId = outcomeFormId;
    }

    public String getOutcomeFormName() {
        return outcomeFormName;
    }

    public void setOutcomeFormName(String outcomeFormName) {
        this.outcomeFormName = outcomeFormName;
    }

    public String getOutcomeName() {
        return outcomeName;
    }

    public void setOutcomeName(String outcomeName) {
        this.outcomeName = outcomeName;
    }

    public String getResponseVariableName() {
        return responseVariableName;
    }

    public void setResponseVariableName(String responseVariableName) {
        this.responseVariableName = responseVariableName;
    }

    public String getLeftFormFieldId() {
        return leftFormFieldId;
    }

    public void setLeftFormFieldId(String leftFormFieldId) {
        this.leftFormFieldId = leftFormFieldId;
    }

    public String getLeftFormFieldType() {
        return leftFormFieldType;
    }

    public void setLeftFormFieldType(String leftFormFieldType) {
        this.leftFormFieldType = leftFormFieldType;
    }

    public String getLeftOutcomeFormId() {
        return leftOutcomeFormId;
    }

    public void setLeftOutcomeFormId(String leftOutcomeFormId) {
        this.leftOutcomeFormId = leftOutcomeFormId;
    }

    public String getLeftOutcomeFormName() {
        return leftOutcomeFormName;
    }

    public void setLeftOutcomeFormName(String leftOutcomeFormName) {
        this.leftOutcomeFormName = leftOutcomeFormName;
    }

    public String getLeftRestResponseId() {
        return leftRestResponseId;
    }

    public void setLeftRestResponseId(String leftRestResponseId) {
        this.leftRestResponseId = leftRestResponseId;
    }

    public String getLeftRestResponseType() {
        return leftRestResponseType;
    }

    public void setLeftRestResponseType(String leftRestResponseType) {
        this.leftRestResponseType = leftRestResponseType;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getRightFormFieldId() {
        return rightFormFieldId;
    }

    public void setRightFormFieldId(String rightFormFieldId) {
        this.rightFormFieldId = rightFormFieldId;
    }

    public String getRightOutcomeFormId() {
        return rightOutcomeFormId;
    }

    public void setRightOutcomeFormId(String rightOutcomeFormId) {
        this.rightOutcomeFormId = rightOutcomeFormId;
    }

    public String getRightOutcomeFormName() {
        return rightOutcomeFormName;
    }

    public void setRightOutcomeFormName(String rightOutcomeFormName) {
        this.rightOutcomeFormName = rightOutcomeFormName;
    }

    public String getRightOutcomeName() {
        return rightOutcomeName;
    }

    public void setRightOutcomeName(String rightOutcomeName) {
        this.rightOutcomeName = rightOutcomeName;
    }

    public String getRightRestResponseId() {
        return rightRestResponseId;
    }

    public void setRightRestResponseId(String rightRestResponseId) {
        this.rightRestResponseId = rightRestResponseId;
    }

    public String getRightValue() {
        return rightValue;
    }

    public void setRightValue(String rightValue) {
        this.rightValue = rightValue;
    }

    public String getStaticValue() {
        return staticValue;
    }

    public void setStaticValue(String staticValue) {
        this.staticValue = staticValue;
    }

    public String getNextConditionOperator() {
        return nextConditionOperator;
    }

    public void setNextConditionOperator(String nextConditionOperator) {
        this.nextConditionOperator = nextConditionOperator;
    }

    /**
     * Returns the next link, or null at the end of the chain; to visit the conditions in order,
     * follow getNextCondition from the first one until it returns null.
     */
    public FlowCondition getNextCondition() {
        return nextCondition;
    }

    public void setNextCondition(FlowCondition nextCondition) {
        this.nextCondition = nextCondition;
    }

}
