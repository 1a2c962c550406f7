/*
 * Holds one audit log row, filled by static factories that each fix the type constant and set only
 * the fields that apply to that kind of entry, leaving the rest null. Task entries for creation
 * and completion share one builder that differs only in the type. The form data list starts empty
 * and is returned directly, so callers add to it in place, and the selected outcome is set
 * afterwards through the HasAuditLogFormData contract.
 */
package com.welvaren.service.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One numbered entry of a process instance audit log: the start form, an executed activity, or a
 * task that was created or completed, with the form data submitted for it.
 */
public class AuditLogEntry implements HasAuditLogFormData {

    /**
     * The type values that tell the four kinds of entry apart; each factory stores one of them.
     */
    public static final String TYPE_START_FORM = "startForm";
    public static final String TYPE_ACTIVITY = "activityExecuted";
    public static final String TYPE_TASK_CREATED = "taskCreated";
    public static final String TYPE_TASK_COMPLETED = "taskCompleted";

    /**
     * Position of the entry, given by the caller for activity and task entries.
     */
    protected int index;
    /**
     * Kept as text exactly as given; startTime and endTime carry the Date values.
     */
    protected String timestamp;
    protected String type;
    protected String activityId;
    protected String activityName;
    protected String activityType;
    protected String taskName;
    protected String taskAssignee;
    protected Date startTime;
    protected Date endTime;
    protected Long durationInMillis;
    /**
     * Created empty and never reassigned here, so getFormData does not return null.
     */
    protected List<AuditLogFormData> formData = new ArrayList<>();
    /**
     * Set after construction through setSelectedOutcome; null until then.
     */
    protected String selectedOutcome;

    /**
     * The start form is always entry number 1.
     */
    public static AuditLogEntry createStartFormEntry(String timestamp) {
        AuditLogEntry entry = new AuditLogEntry();
        entry.index = 1;
        entry.timestamp = timestamp;
        entry.type = TYPE_START_FORM;
        return entry;
    }

    public static AuditLogEntry createActivityEntry(int index, String timestamp, String activityId, String activityName, String activityType,
            Date startTime, Date endTime, Long durationInMillis) {
        AuditLogEntry entry = new AuditLogEntry();
        entry.index = index;
        entry.timestamp = timestamp;
        entry.type = TYPE_ACTIVITY;
        entry.activityId = activityId;
        entry.activityName = activityName;
        entry.activityType = activityType;
        entry.startTime = startTime;
        entry.endTime = endTime;
        entry.durationInMillis = durationInMillis;
        return entry;
    }

    public static AuditLogEntry createTaskCreatedEntry(int index, String timestamp, String taskName, String taskAssignee, Date startTime, Date endTime,
            Long durationInMillis) {
        // Shares createTaskEntry with the completed variant; only the type constant differs.
        return createTaskEntry(TYPE_TASK_CREATED, index, timestamp, taskName, taskAssignee, startTime, endTime, durationInMillis);
    }

    public static AuditLogEntry createTaskCompletedEntry(int index, String timestamp, String taskName, String taskAssignee, Date startTime, Date endTime,
            Long durationInMillis) {
        return createTaskEntry(TYPE_TASK_COMPLETED, index, timestamp, taskName, taskAssignee, startTime, endTime, durationInMillis);
    }

    /**
     * Activity fields stay null on task entries, just as task fields stay null on entries built by
     * createActivityEntry.
     */
    protected static AuditLogEntry createTaskEntry(String type, int index, String timestamp, String taskName, String taskAssignee, Date startTime,
            Date endTime, Long durationInMillis) {
        AuditLogEntry entry = new AuditLogEntry();
        entry.index = index;
        entry.timestamp = timestamp;
        entry.type = type;
        entry.taskName = taskName;
        entry.taskAssignee = taskAssignee;
        entry.startTime = startTime;
        entry.endTime = endTime;
        entry.durationInMillis = durationInMillis;
        return entry;
    }

    public int getIndex() {
        return index;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getActivityType() {
        return activityType;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getTaskAssignee() {
        return taskAssignee;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Long getDurationInMillis() {
        return durationInMillis;
    }

    /**
     * Returns the list itself, not a copy, so additions made by the caller land in this entry.
     */
    @Override
    public List<AuditLogFormData> getFormData() {
        return formData;
    }

    public String getSelectedOutcome() {
        return selectedOutcome;
    }

    /**
     * The only setter; the other fields are fixed by the factory that built the entry.
     */
    @Override
    public void setSelectedOutcome(String selectedOutcome) {
        this.selectedOutcome = selectedOutcome;
    }
}
