/*
 * A mutable bean with no logic: every collection starts empty, so a new container can be filled
 * through the getters without null checks, and each setter replaces the collection reference
 * rather than copying it.
 */
package com.welvaren.dmn.engine.impl.audit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audit trail of one decision table execution, stored as JSON: the decision, the input
 * variables with their types, one entry per rule in rule order and the output variables.
 */
public class DecisionExecutionAuditContainer {

    protected String decisionKey;
    protected String decisionName;
    protected Long dmnDeploymentId;
    /**
     * A new container starts false, that is, not marked as failed.
     */
    protected boolean failed;
    /**
     * Keyed by variable name; inputVariableTypes uses the same names for the type of each value.
     */
    protected Map<String, Object> inputVariables = new HashMap<>();
    protected Map<String, String> inputVariableTypes = new HashMap<>();
    /**
     * One entry per rule, in the order the rules are added.
     */
    protected List<RuleExecutionAuditContainer> ruleExecutions = new ArrayList<>();
    protected Map<String, Object> outputVariables = new HashMap<>();

    public String getDecisionKey() {
        return decisionKey;
    }

    public void setDecisionKey(String decisionKey) {
        this.decisionKey = decisionKey;
    }

    public String getDecisionName() {
        return decisionName;
    }

    public void setDecisionName(String decisionName) {
        this.decisionName = decisionName;
    }

    public Long getDmnDeploymentId() {
        return dmnDeploymentId;
    }

    public void setDmnDeploymentId(Long dmnDeploymentId) {
        this.dmnDeploymentId = dmnDeploymentId;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    /**
     * Returns the live map, not a copy, so entries a caller adds land in this audit.
     */
    public Map<String, Object> getInputVariables() {
        return inputVariables;
    }

    public void setInputVariables(Map<String, Object> inputVariables) {
        this.inputVariables = inputVariables;
    }

    public Map<String, String> getInputVariableTypes() {
        return inputVariableTypes;
    }

    public void setInputVariableTypes(Map<String, String> inputVariableTypes) {
        this.inputVariableTypes = inputVariableTypes;
    }

    public List<RuleExecutionAuditContainer> getRuleExecutions() {
        return ruleExecutions;
    }

    /**
     * Takes the given list as it is; passing null leaves getRuleExecutions returning null.
     */
    public void setRuleExecutions(List<RuleExecutionAuditContainer> ruleExecutions) {
        this.ruleExecutions = ruleExecutions;
    }

    public Map<String, Object> getOutputVariables() {
        return outputVariables;
    }

    public void setOutputVariables(Map<String, Object> outputVariables) {
        this.outputVariables = outputVariables;
    }
}
