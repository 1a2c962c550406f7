package com.welvaren.dmn.model;

/**
 * A column of a decision table that tests an input expression.
 */
public class InputClause extends DmnElement {

    protected String label;
    protected LiteralExpression inputExpression;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public LiteralExpression getInputExpression() {
        return inputExpression;
    }

    public void setInputExpression(LiteralExpression inputExpression) {
        this.inputExpression = inputExpression;
    }
}
