/*
 * Holds the audit of one process instance as a mutable bean that callers fill through setters. It
 * keeps identifiers and names for the instance and its definition, start and end times as plain
 * strings, a duration in milliseconds and the initiator. Log entries go into an ordered list
 * through addEntry. The decision data sits in a single AuditDecisionInfo object that has no setter
 * and is filled through getDecisionInfo.
 */
package com.welvaren.service.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of a process instance audit: the instance and its definition, the numbered log
 * entries and the decisions taken.
 */
public class ProcessInstanceAuditInfo extends AuditInfo {

    protected String processInstanceId;
    protected String processInstanceName;
    protected String processDefinitionName;
    protected String processDefinitionVersion;
    protected String processInstanceStartTime;
    protected String processInstanceEndTime;
    /**
     * A Long rather than a long, so it stays null until set, for example while the instance has no
     * end time to measure against.
     */
    protected Long processInstanceDurationInMillis;
    protected String processInstanceInitiator;
    /**
     * Created empty with the object and never replaced, so getEntries hands back the live list
     * rather than a copy.
     */
    protected List<AuditLogEntry> entries = new ArrayList<>();
    /**
     * Created with the object and never replaced, so callers change this one instance in place.
     */
    protected AuditDecisionInfo decisionInfo = new AuditDecisionInfo();

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getProcessInstanceName() {
        return processInstanceName;
    }

    public void setProcessInstanceName(String processInstanceName) {
        this.processInstanceName = processInstanceName;
    }

    public String getProcessDefinitionName() {
        return processDefinitionName;
    }

    public void setProcessDefinitionName(String processDefinitionName) {
        this.processDefinitionName = processDefinitionName;
    }

    public String getProcessDefinitionVersion() {
        return processDefinitionVersion;
    }

    public void setProcessDefinitionVersion(String processDefinitionVersion) {
        this.processDefinitionVersion = processDefinitionVersion;
    }

    public String getProcessInstanceStartTime() {
        return processInstanceStartTime;
    }

    public void setProcessInstanceStartTime(String processInstanceStartTime) {
        this.processInstanceStartTime = processInstanceStartTime;
    }

    public String getProcessInstanceEndTime() {
        return processInstanceEndTime;
    }

    public void setProcessInstanceEndTime(String processInstanceEndTime) {
        this.processInstanceEndTime = processInstanceEndTime;
    }

    public Long getProcessInstanceDurationInMillis() {
        return processInstanceDurationInMillis;
    }

    public void setProcessInstanceDurationInMillis(Long processInstanceDurationInMillis) {
        this.processInstanceDurationInMillis = processInstanceDurationInMillis;
    }

    public String getProcessInstanceInitiator() {
        return processInstanceInitiator;
    }

    public void setProcessInstanceInitiator(String processInstanceInitiator) {
        this.processInstanceInitiator = processInstanceInitiator;
    }

    public List<AuditLogEntry> getEntries() {
        return entries;
    }

    /**
     * Appends at the end, so the entries keep the order of the calls; a null entry is not refused.
     */
    public void addEntry(AuditLogEntry entry) {
        entries.add(entry);
    }

    public AuditDecisionInfo getDecisionInfo() {
        return decisionInfo;
    }
}
