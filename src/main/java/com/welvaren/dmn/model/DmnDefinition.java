package com.welvaren.dmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed DMN document (&lt;definitions&gt;) with its decisions.
 */
public class DmnDefinition extends DmnElement {

    protected String name;
    protected String namespace;
    protected List<Decision> decisions = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public List<Decision> getDecisions() {
        return decisions;
    }

    /**
     * The decision table of the first decision that has one, or null.
     */
    public DecisionTable getCurrentDecisionTable() {
        for (Decision decision : decisions) {
            if (decision.getDecisionTable() != null) {
                return decision.getDecisionTable();
            }
        }
        return null;
    }
}
