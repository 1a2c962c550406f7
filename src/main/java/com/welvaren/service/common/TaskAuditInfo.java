/*
 * Holds the audit of one task as a mutable bean that callers fill through setters. It keeps the
 * task and its process, start and end times as strings, the assignee, the submitted form fields,
 * the chosen outcome and the comments. The form fields and the selected outcome come in through
 * the HasAuditLogFormData methods, so any code written against that interface can fill them. The
 * form-data and comment lists are created empty with the object and have no setters, so callers
 * add to them through their getters.
 */
package com.welvaren.service.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of a task audit: the task and its process, the submitted form data and selected
 * outcome, and the comments.
 */
public class TaskAuditInfo extends AuditInfo implements HasAuditLogFormData {

    protected String taskId;
    protected String taskName;
    protected String processInstanceId;
    protected String processDefinitionName;
    /**
     * A primitive int, unlike the string version in the process instance audit, so it reads 0
     * until set.
     */
    protected int processDefinitionVersion;
    protected String startTime;
    protected String endTime;
    protected String assignee;
    protected List<AuditLogFormData> formData = new ArrayList<>();
    protected String selectedOutcome;
    protected List<CommentAuditInfo> comments = new ArrayList<>();

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getProcessDefinitionName() {
        return processDefinitionName;
    }

    public void setProcessDefinitionName(String processDefinitionName) {
        this.processDefinitionName = processDefinitionName;
    }

    public int getProcessDefinitionVersion() {
        return processDefinitionVersion;
    }

    public void setProcessDefinitionVersion(int processDefinitionVersion) {
        this.processDefinitionVersion = processDefinitionVersion;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    @Override
    public List<AuditLogFormData> getFormData() {
        // Returns the live list, so fields added by the caller land directly in this audit.
        return formData;
    }

    public String getSelectedOutcome() {
        return selectedOutcome;
    }

    @Override
    public void setSelectedOutcome(String selectedOutcome) {
        this.selectedOutcome = selectedOutcome;
    }

    public List<CommentAuditInfo> getComments() {
        // Returns the live list; comments are added through it, because no add method exists.
        return comments;
    }

    /**
     * A comment on the task: its author's full name and the message.
     */
    public static class CommentAuditInfo {

        /**
         * Both fields are set only by the constructor and have no setters.
         */
        protected String author;
        protected String message;

        public CommentAuditInfo(String author, String message) {
            this.author = author;
            this.message = message;
        }

        public String getAuthor() {
            return author;
        }

        public String getMessage() {
            return message;
        }
    }
}
