/*
 * Shows one decision execution audit in two stages. The entity constructor copies the identifying
 * fields, the link to the process run, the deployment id, the failure flag and the creation time;
 * these have getters only. The three detail fields stay null until the caller sets them, so a
 * representation built only from the entity carries none of them.
 */
package com.welvaren.model.runtime;

import com.welvaren.domain.runtime.DecisionAudit;

import java.util.Date;
import java.util.Map;

/**
 * The audit of one decision execution; the detail view adds the table's editor JSON, the audit
 * trail JSON and the rendered input variables.
 */
public class DecisionAuditRepresentation {

    protected Long id;
    protected String activityId;
    protected String activityName;
    protected String executionId;
    protected String processInstanceId;
    protected String processDefinitionId;
    protected String decisionKey;
    protected String decisionName;
    protected Long dmnDeploymentId;
    /**
     * A primitive, so it defaults to false after the empty constructor.
     */
    protected boolean decisionExecutionFailed;
    protected Date created;
    /**
     * Kept as the string the caller supplies; not parsed here.
     */
    protected String decisionModelJson;
    protected String auditTrailJson;
    /**
     * Keeps the map the caller passes; the setter stores the reference and does not copy it.
     */
    protected Map<String, Object> renderedVariables;

    public DecisionAuditRepresentation() {
    }

    /**
     * Reads the entity once, so later changes to the entity do not show here. created is the same
     * Date object that the entity's getter returns.
     */
    public DecisionAuditRepresentation(DecisionAudit decisionAudit) {
        this.id = decisionAudit.getId();
        this.activityId = decisionAudit.getActivityId();
        this.activityName = decisionAudit.getActivityName();
        this.executionId = decisionAudit.getExecutionId();
        this.processInstanceId = decisionAudit.getProcessInstanceId();
        this.processDefinitionId = decisionAudit.getProcessDefinitionId();
        this.decisionKey = decisionAudit.getDecisionKey();
        this.decisionName = decisionAudit.getDecisionName();
        this.dmnDeploymentId = decisionAudit.getDmnDeploymentId();
        this.decisionExecutionFailed = decisionAudit.isDecisionExecutionFailed();
        this.created = decisionAudit.getCreated();
    }

    public Long getId() {
        return id;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getExecutionId() {
        return executionId;
    }

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public String getDecisionKey() {
        return decisionKey;
    }

    public String getDecisionName() {
        return decisionName;
    }

    public Long getDmnDeploymentId() {
        return dmnDeploymentId;
    }

    public boolean isDecisionExecutionFailed() {
        return decisionExecutionFailed;
    }

    public Date getCreated() {
        return created;
    }

    public String getDecisionModelJson() {
        return decisionModelJson;
    }

    public void setDecisionModelJson(String decisionModelJson) {
        this.decisionModelJson = decisionModelJson;
    }

    public String getAuditTrailJson() {
        return auditTrailJson;
    }

    public void setAuditTrailJson(String auditTrailJson) {
        this.auditTrailJson = auditTrailJson;
    }

    public Map<String, Object> getRenderedVariables() {
        return renderedVariables;
    }

    public void setRenderedVariables(Map<String, Object> renderedVariables) {
        this.renderedVariables = renderedVariables;
    }
}
