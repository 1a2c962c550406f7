package com.welvaren.service.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A decision rule that was applied, e.g. "Rule 2 (Approval)", with its conditions and
 * conclusions in order.
 */
public class AuditDecisionRuleInfo {

    protected String title;
    protected List<AuditDecisionExpressionInfo> expressions = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<AuditDecisionExpressionInfo> getExpressions() {
        return expressions;
    }

    public void addExpression(AuditDecisionExpressionInfo expression) {
        expressions.add(expression);
    }
}
