package com.welvaren.dmn.model;

/**
 * A decision of a DMN definition and the decision table that decides it.
 */
public class Decision extends DmnElement {

    protected String name;
    protected DecisionTable decisionTable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DecisionTable getDecisionTable() {
        return decisionTable;
    }

    public void setDecisionTable(DecisionTable decisionTable) {
        this.decisionTable = decisionTable;
    }
}
