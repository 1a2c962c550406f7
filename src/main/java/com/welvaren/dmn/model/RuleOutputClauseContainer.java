package com.welvaren.dmn.model;

/**
 * A rule's output entry together with the output clause (column) it belongs to.
 */
public class RuleOutputClauseContainer {

    protected OutputClause outputClause;
    protected LiteralExpression outputEntry;

    public RuleOutputClauseContainer(OutputClause outputClause, LiteralExpression outputEntry) {
        this.outputClause = outputClause;
        this.outputEntry = outputEntry;
    }

    public OutputClause getOutputClause() {
        return outputClause;
    }

    public LiteralExpression getOutputEntry() {
        return outputEntry;
    }
}
