/*
 * Holds two lists of ExpressionExecution, each pairing an entry id with its result; both start
 * empty, and the getters hand out the live lists for appending.
 */
package com.welvaren.dmn.engine.impl.audit;

import java.util.ArrayList;
import java.util.List;

/**
 * The audit of one rule: its condition results in column order, then its conclusion results.
 */
public class RuleExecutionAuditContainer {

    protected List<ExpressionExecution> conditionResults = new ArrayList<>();
    /**
     * Kept apart from conditionResults, so the two lists may differ in length.
     */
    protected List<ExpressionExecution> conclusionResults = new ArrayList<>();

    public List<ExpressionExecution> getConditionResults() {
        return conditionResults;
    }

    public void setConditionResults(List<ExpressionExecution> conditionResults) {
        this.conditionResults = conditionResults;
    }

    public List<ExpressionExecution> getConclusionResults() {
        return conclusionResults;
    }

    public void setConclusionResults(List<ExpressionExecution> conclusionResults) {
        this.conclusionResults = conclusionResults;
    }
}
