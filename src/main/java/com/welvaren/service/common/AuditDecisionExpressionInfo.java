package com.welvaren.service.common;

/**
 * A condition ("CONDITION") or conclusion ("CONCLUSION") of an applied decision rule: the variable,
 * the expression and, for a conclusion, the value it gave.
 */
public class AuditDecisionExpressionInfo {

    protected String type;
    protected String variable;
    protected String expression;
    protected Object value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
