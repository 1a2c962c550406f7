package com.welvaren.dmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The decision logic of a decision: input and output columns and the rules, in document order.
 */
public class DecisionTable extends DmnElement {

    protected String hitPolicy;
    protected List<InputClause> inputs = new ArrayList<>();
    protected List<OutputClause> outputs = new ArrayList<>();
    protected List<DecisionRule> rules = new ArrayList<>();

    public String getHitPolicy() {
        return hitPolicy;
    }

    public void setHitPolicy(String hitPolicy) {
        this.hitPolicy = hitPolicy;
    }

    public List<InputClause> getInputs() {
        return inputs;
    }

    public List<OutputClause> getOutputs() {
        return outputs;
    }

    public List<DecisionRule> getRules() {
        return rules;
    }
}
