package com.welvaren.dmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a decision table: one input entry per input clause and one output entry per output
 * clause, in column order.
 */
public class DecisionRule extends DmnElement {

    protected List<RuleInputClauseContainer> inputEntries = new ArrayList<>();
    protected List<RuleOutputClauseContainer> outputEntries = new ArrayList<>();

    public List<RuleInputClauseContainer> getInputEntries() {
        return inputEntries;
    }

    public List<RuleOutputClauseContainer> getOutputEntries() {
        return outputEntries;
    }
}
