/*
 * Builds a client view of an engine task from either a running Task or a HistoricTaskInstance,
 * both seen through TaskInfo, plus an optional ProcessDefinition for the process labels. The
 * constructors do not fill assignee, parent task name, involved people and groups, or the four
 * permission flags; callers set those through the setters after construction. fillTask goes the
 * other way and writes the editable values back onto a running engine task.
 */
package com.welvaren.model.runtime;

import com.welvaren.model.idm.LightGroupRepresentation;
import com.welvaren.model.idm.LightUserRepresentation;

import java.util.Date;
import java.util.List;

import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskInfo;

/**
 * A task as the REST layer shows it: its data, the process it belongs to, the people and groups
 * involved and what the current user may do with it.
 */
public class TaskRepresentation {

    protected String id;
    protected String name;
    protected String description;
    protected String category;
    /**
     * Not filled by the constructors, which do not read the task's assignee. Callers must resolve
     * the user and set it.
     */
    protected LightUserRepresentation assignee;
    protected Date created;
    protected Date dueDate;
    /**
     * Set only from a HistoricTaskInstance, so it stays null for a running task unless a caller
     * sets it.
     */
    protected Date endDate;
    /**
     * Milliseconds, as the historic task reports them; null for a running task.
     */
    protected Long duration;
    /**
     * Boxed so that fillTask can tell a missing priority (null) from a given one; the constructor
     * fills it from the task.
     */
    protected Integer priority;
    protected String parentTaskId;
    /**
     * Not filled by the constructors, which copy only parentTaskId.
     */
    protected String parentTaskName;
    protected String formKey;
    protected String processInstanceId;
    protected String processDefinitionId;
    /**
     * Name, key, version and deployment id stay null when no ProcessDefinition is passed, even
     * though processDefinitionId is always copied from the task.
     */
    protected String processDefinitionName;
    protected String processDefinitionKey;
    protected Integer processDefinitionVersion;
    protected String processDefinitionDeploymentId;
    /**
     * Both lists stay null until a caller sets them, because the constructors read no identity
     * links.
     */
    protected List<LightUserRepresentation> involvedPeople;
    protected List<LightGroupRepresentation> involvedGroups;

    /**
     * Permissions of the current user. They stay false unless a caller sets them, because nothing
     * in this class computes them.
     */
    protected boolean memberOfCandidateGroup;
    protected boolean memberOfCandidateUsers;
    protected boolean managerOfCandidateGroup;
    protected boolean initiatorCanCompleteTask;

    /**
     * Leaves object fields null and the four flags false.
     */
    public TaskRepresentation() {
    }

    /**
     * Same as passing a null process definition, so the four definition labels stay null.
     */
    public TaskRepresentation(TaskInfo task) {
        this(task, null);
    }

    /**
     * Copies the task's data; a historic task also gives its end time and duration. The process
     * definition, when given, adds its name, key, version and deployment.
     */
    public TaskRepresentation(TaskInfo task, ProcessDefinition processDefinition) {
        this.id = task.getId();
        this.name = task.getName();
        this.description = task.getDescription();
        this.category = task.getCategory();
        this.created = task.getCreateTime();
        this.dueDate = task.getDueDate();
        this.priority = task.getPriority();
        this.parentTaskId = task.getParentTaskId();
        this.formKey = task.getFormKey();
        this.processInstanceId = task.getProcessInstanceId();
        this.processDefinitionId = task.getProcessDefinitionId();

        // The instanceof check lets one constructor serve both kinds of task. For example, a
        // historic task whose getDurationInMillis returns 300000 stores 300000 (five minutes),
        // along with its end time. A running Task skips this block.
        if (task instanceof HistoricTaskInstance) {
            HistoricTaskInstance historicTask = (HistoricTaskInstance) task;
            this.endDate = historicTask.getEndTime();
            this.duration = historicTask.getDurationInMillis();
        }

        // Checked for null because the single-argument constructor passes null.
        if (processDefinition != null) {
            this.processDefinitionName = processDefinition.getName();
            this.processDefinitionKey = processDefinition.getKey();
            this.processDefinitionVersion = processDefinition.getVersion();
            this.processDefinitionDeploymentId = processDefinition.getDeploymentId();
        }
    }

    /**
     * Copies name, description, due date and category onto the task, and the priority when one
     * is given.
     */
    public void fillTask(Task task) {
        // Name, description, due date and category are written even when null, so a null here
        // clears the task's value. This method does not save the task; the caller must do that.
        task.setName(name);
        task.setDescription(description);
        task.setDueDate(dueDate);
        task.setCategory(category);
        // A null priority leaves the task's priority as it was. The task's setter takes an int,
        // and unboxing null would throw.
        if (priority != null) {
            task.setPriority(priority);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public LightUserRepresentation getAssignee() {
        return assignee;
    }

    public void setAssignee(LightUserRepresentation assignee) {
        this.assignee = assignee;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Milliseconds, matching what the historic task gives the constructor.
     */
    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getParentTaskId() {
        return parentTaskId;
    }

    public void setParentTaskId(String parentTaskId) {
        this.parentTaskId = parentTaskId;
    }

    public String getParentTaskName() {
        return parentTaskName;
    }

    public void setParentTaskName(String parentTaskName) {
        this.parentTaskName = parentTaskName;
    }

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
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

    public String getProcessDefinitionName() {
        return processDefinitionName;
    }

    public void setProcessDefinitionName(String processDefinitionName) {
        this.processDefinitionName = processDefinitionName;
    }

    public String getProcessDefinitionKey() {
        return processDefinitionKey;
    }

    public void setProcessDefinitionKey(String processDefinitionKey) {
        this.processDefinitionKey = processDefinitionKey;
    }

    public Integer getProcessDefinitionVersion() {
        return processDefinitionVersion;
    }

    public void setProcessDefinitionVersion(Integer processDefinitionVersion) {
        this.processDefinitionVersion = processDefinitionVersion;
    }

    public String getProcessDefinitionDeploymentId() {
        return processDefinitionDeploymentId;
    }

    public void setProcessDefinitionDeploymentId(String processDefinitionDeploymentId) {
        this.processDefinitionDeploymentId = processDefinitionDeploymentId;
    }

    /**
     * Returns the stored list itself, not a copy, so changes a caller makes show up in this view.
     */
    public List<LightUserRepresentation> getInvolvedPeople() {
        return involvedPeople;
    }

    public void setInvolvedPeople(List<LightUserRepresentation> involvedPeople) {
        this.involvedPeople = involvedPeople;
    }

    public List<LightGroupRepresentation> getInvolvedGroups() {
        return involvedGroups;
    }

    public void setInvolvedGroups(List<LightGroupRepresentation> involvedGroups) {
        this.involvedGroups = involvedGroups;
    }

    /**
     * Whether the current user is in one of the task's candidate groups.
     */
    public boolean isMemberOfCandidateGroup() {
        return memberOfCandidateGroup;
    }

    public void setMemberOfCandidateGroup(boolean memberOfCandidateGroup) {
        this.memberOfCandidateGroup = memberOfCandidateGroup;
    }

    /**
     * Whether the current user is one of the task's candidate users.
     */
    public boolean isMemberOfCandidateUsers() {
        return memberOfCandidateUsers;
    }

    public void setMemberOfCandidateUsers(boolean memberOfCandidateUsers) {
        this.memberOfCandidateUsers = memberOfCandidateUsers;
    }

    /**
     * Whether the current user manages one of the task's candidate groups.
     */
    public boolean isManagerOfCandidateGroup() {
        return managerOfCandidateGroup;
    }

    public void setManagerOfCandidateGroup(boolean managerOfCandidateGroup) {
        this.managerOfCandidateGroup = managerOfCandidateGroup;
    }

    /**
     * Whether the process initiator may complete the task.
     */
    public boolean isInitiatorCanCompleteTask() {
        return initiatorCanCompleteTask;
    }

    /**
     * Written only by callers; nothing in this class derives it from the task or process.
     */
    public void setInitiatorCanCompleteTask(boolean initiatorCanCompleteTask) {
        this.initiatorCanCompleteTask = initiatorCanCompleteTask;
    }
}
