/*
 * A JPA entity mapped to RT_DECISION_AUDIT that records where a decision ran (activity, execution,
 * process instance and definition), which decision it was, whether it failed, when it ran, and the
 * audit JSON. It holds only plain getters and setters and computes nothing. The id has no setter,
 * so the only way it gets a value is from the database on insert.
 */
package com.welvaren.domain.runtime;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The audit trail of one decision table execution in a process instance; auditTrailJson holds the
 * execution audit as JSON.
 */
@Entity
@Table(name = "RT_DECISION_AUDIT")
public class DecisionAudit {

    /**
     * Assigned by the database's identity column when the row is inserted, so it is null on an
     * entity that has not been persisted yet.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String activityId;

    private String activityName;

    private String executionId;

    private String processInstanceId;

    private String processDefinitionId;

    private String decisionKey;

    private String decisionName;

    /**
     * A plain numeric id rather than a mapped relation, so loading an audit never loads or joins
     * the DMN deployment.
     */
    private Long dmnDeploymentId;

    /**
     * Primitive, so a new entity reports false until a caller sets it; "not set" and "did not
     * fail" look the same.
     */
    private boolean decisionExecutionFailed;

    /**
     * Stored with date and time; nothing in the entity fills it, so callers must set it before
     * saving if it is wanted.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    /**
     * Mapped as a large object, so the JSON is not cut to the default string column length.
     */
    @Lob
    private String auditTrailJson;

    public Long getId() {
        return id;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(String processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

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

    public boolean isDecisionExecutionFailed() {
        return decisionExecutionFailed;
    }

    public void setDecisionExecutionFailed(boolean decisionExecutionFailed) {
        this.decisionExecutionFailed = decisionExecutionFailed;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getAuditTrailJson() {
        return auditTrailJson;
    }

    public void setAuditTrailJson(String auditTrailJson) {
        this.auditTrailJson = auditTrailJson;
    }
}
