/*
 * A JPA entity for RT_PROCESSED_EVENT that reuses the fields of AbstractActivitiEvent and gives
 * each one an explicit column name. Its public constructor assigns twelve fields from a given
 * ActivitiEvent, so the stored row carries the same log number, payload and lock values as the
 * source event.
 */
package com.welvaren.domain.runtime;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A copy of an engine event that was processed, kept after it left the event log (with the same
 * log number).
 */
@Entity
@Table(name = "RT_PROCESSED_EVENT")
@AttributeOverrides({
    // Each override renames an inherited field's column; a field added to the base class without
    // an override here would get the provider's default column name.
    @AttributeOverride(name = "logNr", column = @Column(name = "LOG_NR")),
    @AttributeOverride(name = "type", column = @Column(name = "TYPE")),
    @AttributeOverride(name = "processDefinitionId", column = @Column(name = "PROC_DEF_ID")),
    @AttributeOverride(name = "processInstanceId", column = @Column(name = "PROC_INST_ID")),
    @AttributeOverride(name = "executionId", column = @Column(name = "EXECUTION_ID")),
    @AttributeOverride(name = "taskId", column = @Column(name = "TASK_ID")),
    @AttributeOverride(name = "timeStamp", column = @Column(name = "TIME_STAMP")),
    @AttributeOverride(name = "userId", column = @Column(name = "USER_ID")),
    @AttributeOverride(name = "data", column = @Column(name = "DATA")),
    @AttributeOverride(name = "lockOwner", column = @Column(name = "LOCK_OWNER")),
    @AttributeOverride(name = "lockTime", column = @Column(name = "LOCK_TIME")),
    @AttributeOverride(name = "processed", column = @Column(name = "IS_PROCESSED"))
})
public class ProcessedActivitiEvent extends AbstractActivitiEvent {

    // A no-argument constructor for JPA to use when it loads rows; being protected, it steers
    // application code to the copying constructor.
    protected ProcessedActivitiEvent() {
    }

    // Reads each value from the source event through its getters; the source event itself is not
    // changed.
    public ProcessedActivitiEvent(ActivitiEvent event) {
        logNr = event.getLogNr();
        type = event.getType();
        processDefinitionId = event.getProcessDefinitionId();
        processInstanceId = event.getProcessInstanceId();
        executionId = event.getExecutionId();
        taskId = event.getTaskId();
        timeStamp = event.getTimeStamp();
        userId = event.getUserId();
        data = event.getData();
        lockOwner = event.getLockOwner();
        lockTime = event.getLockTime();
        // The processed flag and the lock fields are carried over unchanged; nothing here marks
        // the event as processed or releases its lock.
        processed = event.isProcessed();
    }
}
