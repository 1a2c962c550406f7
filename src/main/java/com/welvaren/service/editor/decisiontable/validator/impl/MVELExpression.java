/*
 * Carries the parts of one parsed decision table cell as plain mutable fields, filled through
 * setters and read back through getters. Nothing here checks the parts against each other. Which
 * of the value, value method, reference and calculation fields are set is up to the code that
 * fills them. The calculation parameters are the one collection: they start as an empty list, grow
 * only through addCalculationMethodParam in call order, and the getter hands out that same list.
 */
package com.welvaren.service.editor.decisiontable.validator.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * One decision table cell as MVELParser splits it: the raw syntax, the operator, a literal value
 * (or value method) with its type, a reference to a form field or variable, and a calculation
 * method with its numeric parameters.
 */
public class MVELExpression {

    protected String syntax;
    protected String operator;
    /**
     * Typed as Object so any literal fits. valueType holds its type as text, set separately and
     * not checked against the value.
     */
    protected Object value;
    protected String valueType;
    protected String valueMethod;
    /**
     * referenceType, referenceValue and referenceValueType are set independently, so any of them
     * may be null while the others are set.
     */
    protected String referenceType;
    protected String referenceValue;
    protected String referenceValueType;
    protected String calculationMethod;
    protected List<Double> calculationMethodParams = new ArrayList<>();

    public String getSyntax() {
        return syntax;
    }

    public void setSyntax(String syntax) {
        this.syntax = syntax;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getValueMethod() {
        return valueMethod;
    }

    public void setValueMethod(String valueMethod) {
        this.valueMethod = valueMethod;
    }

    public String getReferenceType() {
        return referenceType;
    }

    public void setReferenceType(String referenceType) {
        this.referenceType = referenceType;
    }

    public String getReferenceValue() {
        return referenceValue;
    }

    public void setReferenceValue(String referenceValue) {
        this.referenceValue = referenceValue;
    }

    public String getReferenceValueType() {
        return referenceValueType;
    }

    public void setReferenceValueType(String referenceValueType) {
        this.referenceValueType = referenceValueType;
    }

    public String getCalculationMethod() {
        return calculationMethod;
    }

    public void setCalculationMethod(String calculationMethod) {
        this.calculationMethod = calculationMethod;
    }

    /**
     * Never null; a cell without calculation parameters yields an empty list.
     */
    public List<Double> getCalculationMethodParams() {
        return calculationMethodParams;
    }

    public void addCalculationMethodParam(Double param) {
        calculationMethodParams.add(param);
    }
}
