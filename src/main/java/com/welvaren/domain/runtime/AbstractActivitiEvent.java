/*
 * Maps the columns of the engine event log onto fields that have getters but no setters, so
 * instances only reflect rows. The log number is the key and, with the data bytes, is what the
 * ProcessableEvent interface exposes. The lock owner, lock time and processed flag record who has
 * locked an event, when, and whether it is done.
 */
package com.welvaren.domain.runtime;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The columns of an engine event, shared by the event log entry and its processed copy.
 */
@MappedSuperclass
public abstract class AbstractActivitiEvent implements ProcessableEvent {

    /**
     * The log number is the primary key, so two rows with the same number map to the same entity.
     */
    @Id
    @Column(name = "LOG_NR_")
    protected Long logNr;

    @Column(name = "TYPE_")
    protected String type;

    @Column(name = "PROC_DEF_ID_")
    protected String processDefinitionId;

    @Column(name = "PROC_INST_ID_")
    protected String processInstanceId;

    @Column(name = "EXECUTION_ID_")
    protected String executionId;

    @Column(name = "TASK_ID_")
    protected String taskId;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "TIME_STAMP_")
    protected Date timeStamp;

    @Column(name = "USER_ID_")
    protected String userId;

    /**
     * The raw event payload as stored; this class does not interpret it.
     */
    @Column(name = "DATA_")
    protected byte[] data;

    @Column(name = "LOCK_OWNER_")
    protected String lockOwner;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "LOCK_TIME_")
    protected Date lockTime;

    /**
     * Set when processing of the event is finished.
     */
    @Column(name = "IS_PROCESSED_")
    protected boolean processed;

    @Override
    public Long getLogNr() {
        return logNr;
    }

    public String getType() {
        return type;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public String getExecutionId() {
        return executionId;
    }

    public String getTaskId() {
        return taskId;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    public String getLockOwner() {
        return lockOwner;
    }

    public Date getLockTime() {
        return lockTime;
    }

    public boolean isProcessed() {
        return processed;
    }
}
