package com.welvaren.service.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The decisions of a process instance audit: the rules that were applied and the values they
 * calculated, in the order they were added.
 */
public class AuditDecisionInfo {

    protected List<AuditDecisionRuleInfo> appliedRules = new ArrayList<>();
    protected List<AuditCalculatedValue> calculatedValues = new ArrayList<>();

    public List<AuditDecisionRuleInfo> getAppliedRules() {
        return appliedRules;
    }

    public void addAppliedRule(AuditDecisionRuleInfo ruleInfo) {
        appliedRules.add(ruleInfo);
    }

    public List<AuditCalculatedValue> getCalculatedValues() {
        return calculatedValues;
    }

    public void addCalculatedValue(AuditCalculatedValue calculatedValue) {
        calculatedValues.add(calculatedValue);
    }
}
