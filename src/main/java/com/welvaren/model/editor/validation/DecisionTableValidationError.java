/*
 * Adds decision table details to the common validation error: a problem reference string, the
 * column's name and label, and a rule index. All fields are set separately after construction, and
 * only ruleIndex has a non-null default.
 */
package com.welvaren.model.editor.validation;

/** A problem found in a decision table: the column (and rule, -1 for none) it concerns, if any. */
public class DecisionTableValidationError extends ValidationError {

    private String problemReference;

    private String columnName;

    private String columnLabel;

    /**
     * Stays -1 unless setRuleIndex is called. Readers compare against -1 rather than null, since
     * the field is a primitive int.
     */
    private int ruleIndex = -1;

    public String getProblemReference() {
        return problemReference;
    }

    public void setProblemReference(String problemReference) {
        this.problemReference = problemReference;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnLabel() {
        return columnLabel;
    }

    public void setColumnLabel(String columnLabel) {
        this.columnLabel = columnLabel;
    }

    public int getRuleIndex() {
        return ruleIndex;
    }

    public void setRuleIndex(int ruleIndex) {
        this.ruleIndex = ruleIndex;
    }
}
