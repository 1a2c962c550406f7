package com.welvaren.dmn.model;

/**
 * A rule's input entry together with the input clause (column) it belongs to.
 */
public class RuleInputClauseContainer {

    protected InputClause inputClause;
    protected UnaryTests inputEntry;

    public RuleInputClauseContainer(InputClause inputClause, UnaryTests inputEntry) {
        this.inputClause = inputClause;
        this.inputEntry = inputEntry;
    }

    public InputClause getInputClause() {
        return inputClause;
    }

    public UnaryTests getInputEntry() {
        return inputEntry;
    }
}
